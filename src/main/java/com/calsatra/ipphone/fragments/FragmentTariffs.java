/*
 * Shows call tariffs: a country list filtered as the user types, a price lookup for one phone
 * number, and a comparison of one country's prices across plans. Typing in etInputCountry calls
 * openJsonTariffs, which filters the country JSON cached under "Json_tariffs"; GetJsonTariffs
 * fills that cache when it is empty. The price button and the contact picker run getPriceNumber,
 * which fills the shared tPlan* lists on a worker thread and then opens showDialogTarifByNumber.
 * Tapping a country row runs GetAllPrice, which requests the plan list and then each plan's price,
 * and ends in createDialog.
 */
package com.calsatra.ipphone.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.detailactivity.DetailTPlan;
import com.calsatra.ipphone.preferences.CountryPrice;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONGetter;
import com.calsatra.ipphone.preferences.JSONParser;
import com.calsatra.ipphone.ui.MyAdapterCountryPrice;
import com.calsatra.ipphone.ui.MyAdapterTariffs;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network task here posts to tariffs.php and treats a reply whose "code" is 200 as success;
 * views, lists and the adapter are fields so that listeners and tasks can reach them.
 */
public class FragmentTariffs extends Fragment {
	public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    /**
     * Key of the status code in each reply; only the value 200 counts as success.
     */
    private static final String TAG_CODE = "code";
    Button getNumberPricebtn,btnTariffChangeTPlan,pickContactBTN;
    EditText etInputCountry;
    /**
     * Receives the input text on each edit; no shown method reads it.
     */
    String changeEditTextCountry = "";

    ProgressBar tarifNumberPB;
    TextView tarifNumberCountrytv,tvTarifNumberOurTPlan;
    Resources res;
   
    MyAdapterTariffs adapter;
    
	LinearLayout llShowTarif,emptyLL;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	/**
	 * Parallel lists with one entry per matching country, so index i in all three is the same
	 * country; openJsonTariffs rebuilds them and MyAdapterTariffs reads them.
	 */
	ArrayList<String> arrayCountry = new ArrayList<String>();
    ArrayList<String> arrayCode = new ArrayList<String>();
    ArrayList<String> arrayCountryCode = new ArrayList<String>();
    /**
     * Parallel lists of the plans other than the user's current one. getPriceNumber clears them in
     * onPreExecute and fills them in doInBackground, and showDialogTarifByNumber reads indexes 0
     * to 2.
     */
    ArrayList<String> tPlanName = new ArrayList<String>();
    ArrayList<String> tPlanId = new ArrayList<String>();
    ArrayList<String> tPlanPrice = new ArrayList<String>();
    ArrayList<String> tPlanCurrency = new ArrayList<String>();
    NumberSettings numberSet = NumberSettings.getInstance();
    
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_layout_tariffs, container,
				false);
        // Kept so that tasks and listeners can read strings without looking the resources up
        // again.
        res = getResources();
		tarifNumberPB = (ProgressBar)v.findViewById(R.id.tarifNumberPB);
		tarifNumberCountrytv = (TextView)v.findViewById(R.id.tarifNumberCountrytv);
		tvTarifNumberOurTPlan = (TextView)v.findViewById(R.id.tvTarifNumberOurTPlan);
		llShowTarif = (LinearLayout)v
				.findViewById(R.id.llShowTarif);
		
		getNumberPricebtn = (Button) v.findViewById(R.id.getNumberPricebtn);
		getNumberPricebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPriceByNumer();
			}
		});
		etInputCountry = (EditText) v.findViewById(R.id.etInputCountry);
		etInputCountry.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts only the digits left after clearPrefix; for example, five digits leave
				// the button grey and disabled, while a sixth enables it and turns it red.
				String replaceET = numberSet.clearPrefix(etInputCountry.getText().toString())
						.replaceAll("[^0-9]", "");
				getNumberPricebtn.setEnabled(false);
				getNumberPricebtn.setBackgroundColor(Color
						.parseColor("#CCCCCC"));
				// Any edit hides the previous result panel, so a shown price never stays beside a
				// changed number.
				llShowTarif.setVisibility(View.GONE);
				if (replaceET.length() > 5) {
					getNumberPricebtn.setEnabled(true);
					getNumberPricebtn
							.setBackgroundResource(R.drawable.btn_red);
				}
				changeEditTextCountry = etInputCountry.getText().toString();
				// Refilters the country list on every keystroke; adapter was already set by the
				// openJsonTariffs call in onCreateView, and setText from the contact picker also
				// comes through here.
				openJsonTariffs();
				adapter.notifyDataSetChanged();
			}

		});
		emptyLL = (LinearLayout) v.findViewById(android.R.id.empty);
		// Must be found before openJsonTariffs runs below, because that method sets its adapter on
		// this list.
		listView = (ListView) v.findViewById(android.R.id.list);
        
		

		listView.setEmptyView(emptyLL);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The country code and name are read back from the tapped row's views, so the
				// request uses exactly what the row shows.
				TextView tvCodeCountry = (TextView) view.findViewById(R.id.tvCodeCountry);
				TextView tvCountry = (TextView) view.findViewById(R.id.Country);
		        if(ipPref.isConnection(getActivity())){
		            new GetAllPrice(tvCodeCountry.getText().toString(),tvCountry.getText().toString()).execute();
		        }else{
		        	Toast.makeText(getActivity(), res.getString(R.string.disable_internet_connection),Toast.LENGTH_SHORT).show();
		        }
			}
		});
		pickContactBTN = (Button)v.findViewById(R.id.pickContactBTN);
		pickContactBTN.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		       // Request code 101 is the one onActivityResult checks for.
		       startActivityForResult(intent, 101);
				
			}
		});
		// Builds the list from the cache; on a first run the lists are empty and the empty view
		// shows until GetJsonTariffs finishes and calls openJsonTariffs again.
		openJsonTariffs();
		// nothing cached yet: the country list is loaded once (tariffs.php allprices) and kept as Json_tariffs
		if(ipPref.getSettings(getActivity(), "Json_tariffs", "").equals("")){
			new GetJsonTariffs().execute();
		}
		
		btnTariffChangeTPlan = (Button)v.findViewById(R.id.btnTariffChangeTPlan);
		btnTariffChangeTPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent tPlan = new Intent(getActivity(), DetailTPlan.class);
				startActivity(tPlan);
			}
		});
		
		return v;
	}

	
	
	protected void showPriceByNumer() {
			// Strips the input to digits; getPriceNumber's constructor then applies clearPrefix.
			// This path does no connectivity check, unlike the single-contact path.
			new getPriceNumber(etInputCountry.getText().toString().replaceAll("[^0-9]", "")).execute();
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a completed pick from the request started by pickContactBTN is handled; a cancelled
		// pick just reaches super.
		if (requestCode == 101 && resultCode == getActivity().RESULT_OK) {
            
			final ArrayList<String> arrayResultNumber = new ArrayList<String>();
            Uri contactData = data.getData();
            
            // Queries the picked contact's row, then reads its phone numbers from the phone table
            // through a second cursor.
            Cursor phones = getActivity().getContentResolver()
            		.query(contactData, null, null, null,
            				ContactsContract.Contacts.DISPLAY_NAME);
            while(phones.moveToNext())
            {
              // HAS_PHONE_NUMBER comes back as a string and is parsed, so contacts without numbers
              // never reach the phone query.
              if (Integer.parseInt(phones
    						.getString(phones
    								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
            	  String idContact = phones.getString(phones
      						.getColumnIndex(ContactsContract.Contacts._ID));

    				// get the phone number
    				Cursor pCur = this
    						.getActivity()
    						.getContentResolver()
    						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    								null,
    								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    										+ " = ?", new String[] { idContact },
    								null);
    				// A contact can have several numbers, and each non-empty one is kept after
    				// clearPrefix, which decides below between filling the field at once and
    				// showing a chooser.
    				while (pCur.moveToNext()) {
    					String curPhoneNumber = pCur
    							.getString(pCur
    									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    					if(curPhoneNumber!=null && !curPhoneNumber.equals("")){
	    					arrayResultNumber.add(numberSet.clearPrefix(curPhoneNumber));
    					}
    				}
    				// Each inner cursor is closed inside the loop so that one is not left open per
    				// contact.
    				pCur.close();
              }
              
            }
            phones.close();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Single-choice rows for the chooser, which shows only when the contact has more than
            // one number.
            ArrayAdapter<String> arrayAdapter = 
            		new ArrayAdapter<String>(getActivity(),android.R.layout.select_dialog_singlechoice);
            for (int i = 0; i < arrayResultNumber.size(); i++) {
				
            	arrayAdapter.add(arrayResultNumber.get(i));
			}

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   // A chosen number must have more than five digits, and the field text must be
            	   // longer than six characters; for example, "12-34-56" has six digits and eight
            	   // characters and passes both tests.
            	   if(arrayResultNumber.get(which).replaceAll("[^0-9]", "").length() > 5){
            		   // setText fires onTextChanged, which refilters the country list and hides
            		   // the old result panel before the lookup starts.
            		   etInputCountry.setText(arrayResultNumber.get(which));
                 	  if (etInputCountry.getText().length() > 6) {
            				new getPriceNumber(etInputCountry.getText().toString().replaceAll("[^0-9]", "")).execute();
            		}
            	   }
               }
            });
            // Exactly one usable number skips the chooser and is looked up at once if a connection
            // exists; with no numbers nothing is shown.
            if(arrayResultNumber.size()==1 && arrayResultNumber.get(0).replaceAll("[^0-9]", "").length() > 5){
            	 
            	etInputCountry.setText(arrayResultNumber.get(0));
            	
         	  if (etInputCountry.getText().length() > 6) {
         		 
     			if(ipPref.isConnection(getActivity().getApplicationContext())){
     				new getPriceNumber(etInputCountry.getText().toString().replaceAll("[^0-9]", "")).execute();
     			}else{
     				Toast.makeText(getActivity(), R.string.disable_internet_connection,Toast.LENGTH_LONG).show();
     			}
     		}
            	
            }
             if(arrayResultNumber.size()>1){
            	 builder.show();
             }
            }
         
		// Passes every result on to the base class, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);
	
	}

   /**
    * Compares one country's prices across all plans: one "list" request for the plans, then one
    * "allprices" request per plan, all in order on the worker thread. The progress dialog cannot
    * be cancelled, so it holds the screen until onPostExecute shows the result.
    */
   public class GetAllPrice extends AsyncTask<String, String, String> {
	// Progress Dialog
        ProgressDialog progressDialog;
        /**
         * Country code and display name taken from the tapped row; code goes into every price
         * request and country becomes the dialog title.
         */
        String code = "",country="";
        JSONArray countries_prices = null;

        JSONParser jParsert = new JSONParser();
        IpPhonePreferences pref = IpPhonePreferences.getInstance();
        
        ArrayList<CountryPrice> arrayCountryPrice = new ArrayList<CountryPrice>();
        public GetAllPrice(String code,String country){
        	this.code = code;
        	this.country = country;
        }
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
	        progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage(res.getString(R.string.wait));
	        progressDialog.setTitle(res.getString(R.string.load));
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        }

        protected String doInBackground(String... args) {

        	// The args are unused; everything comes from the constructor fields, and the list is
        	// only read again in onPostExecute on the UI thread.
        	arrayCountryPrice.addAll(setCountryPrices(getAllTariffsPlan(),code));     
       	 
            return null;
        }
        
        /**
         * Fills the mobile and landline price into each CountryPrice in place and returns the same
         * list, so a plan whose request fails stays in the list without prices.
         */
        private ArrayList<CountryPrice> setCountryPrices(ArrayList<CountryPrice> arrayCountryPrice,String code) {
        	List<NameValuePair> paramsListPrices = new ArrayList<NameValuePair>();
			 for (int i = 0; i < arrayCountryPrice.size(); i++) {
				// One parameter list is reused, so it is cleared first; without this each request
				// would carry the parameters of every earlier plan.
				paramsListPrices.clear();
				paramsListPrices.add(new BasicNameValuePair("action", "allprices"));
				paramsListPrices.add(new BasicNameValuePair("country_code",code));
				paramsListPrices.add(new BasicNameValuePair("tplan",arrayCountryPrice.get(i).getId()));
				paramsListPrices.add(new BasicNameValuePair("type", "json"));
				paramsListPrices.add(new BasicNameValuePair("ulang", ipPref.getLocal()));
				paramsListPrices.add(new BasicNameValuePair("username", ipPref
						.getSettings(getActivity().getApplicationContext(),
								"Login", "")));
				JSONGetter jsonGetter = new JSONGetter(getActivity().getApplicationContext(),
						"https://api.voipservice.example/scripts/api/tariffs.php", paramsListPrices);
				JSONObject jsonPrices = jsonGetter.getJson();
				try {
					// A null reply or a code other than 200 leaves this plan as it is, and a
					// JSONException is logged without stopping the loop for the remaining plans.
					if (jsonPrices != null && jsonPrices.getInt(TAG_CODE) == 200) {
						JSONArray jsonArrayPrices = jsonPrices.getJSONArray("countries_prices");
						// Only the first entry of countries_prices is used, since the request
						// already names one country and one plan.
						arrayCountryPrice.get(i).setPriceMobile(jsonArrayPrices.getJSONObject(0).getString("price_mobile_formatted"));
						arrayCountryPrice.get(i).setPriceLandline(jsonArrayPrices.getJSONObject(0).getString("price_formatted"));
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }

			return arrayCountryPrice;
		}
		/**
		 * Returns one CountryPrice per plan id and name from the "list" reply; on a null or failed
		 * reply the list starts empty and only the saved current plan may be added.
		 */
		private ArrayList<CountryPrice> getAllTariffsPlan() {
			ArrayList<CountryPrice> arrayListId = new ArrayList<CountryPrice>();
			 List<NameValuePair> paramsListAvailableTariffs = new ArrayList<NameValuePair>();
				 paramsListAvailableTariffs.add(new BasicNameValuePair("action",
						"list"));
				 paramsListAvailableTariffs.add(new BasicNameValuePair("type", "json"));
				 paramsListAvailableTariffs.add(new BasicNameValuePair("username", ipPref
						.getSettings(getActivity().getApplicationContext(),
								"Login", "")));
				 JSONGetter getAvailablePlansTask = new JSONGetter(getActivity().getApplicationContext(),
						"https://api.voipservice.example/scripts/api/tariffs.php", paramsListAvailableTariffs);
				 JSONObject jsonAvailableTarrif = getAvailablePlansTask.getJson();
				
				
					
				try {
					
					if(jsonAvailableTarrif!=null){
						if (jsonAvailableTarrif.getInt(TAG_CODE) == 200) {
							JSONArray jsonArrayId = jsonAvailableTarrif
									.getJSONArray("tplans");
								for (int i = 0; i < jsonArrayId.length(); i++) {
									arrayListId.add(new CountryPrice(jsonArrayId
									        .getJSONObject(i).getString("id"),
											jsonArrayId.getJSONObject(i).getString("tplan_name")));
								}
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				boolean isNowTp = false;
				// The user's saved plan id, with "-1" as the default when none is stored.
				String currentId = ipPref.getSettings(getActivity(), "TplanId", "-1");
				if(currentId!="-1"){
					
				// Scans the fetched ids for the saved one, so the current plan is not listed
				// twice.
				for (int i = 0; i < arrayListId.size(); i++) {
					if(arrayListId.get(i).getId().equals(currentId)){
						isNowTp = true;
					}
				}
				// add the user's current plan when the server list lacks it
				if(!isNowTp){
					arrayListId.add(new CountryPrice(ipPref.getSettings(getActivity(), "TplanId", "71"),ipPref.getSettings(getActivity(), "Tplan", "")));				
				}
				
				return arrayListId;
				}else{
				return arrayListId;
				}
		}
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
	    protected void onPostExecute(String file_url) {
	         	// The dialog is closed before createDialog builds the result on the UI thread.
	         	progressDialog.cancel();
	         	createDialog(country,code,arrayCountryPrice);
			}

	}
	/** Loads every country with its dialling prefix (tariffs.php allprices) and caches the reply as Json_tariffs. */
	public class GetJsonTariffs extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "allprices"));
			params.add(new BasicNameValuePair("type", "json"));
			params.add(new BasicNameValuePair("ulang", ipPref.getLocal()));
			params.add(new BasicNameValuePair("username", ipPref.getSettings(getActivity(), "Login", "")));
			JSONObject json = new JSONGetter(getActivity(), "https://api.voipservice.example/scripts/api/tariffs.php", params).getJson();
			// optInt gives 0 when "code" is missing, so a null reply, a failed code or a reply
			// without countries_prices is never cached.
			if (json == null || json.optInt(TAG_CODE) != 200 || !json.has("countries_prices"))
				return false;
			// Stores the raw reply; openJsonTariffs parses and filters it again on each call.
			ipPref.setSettings(getActivity(), "Json_tariffs", json.toString());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// The cache is written even when the fragment has been detached, but the list is
			// refreshed only while an activity is attached.
			if (loaded && getActivity() != null)
				openJsonTariffs();
		}
	}

    /**
     * Shows the per-plan prices for one country in a list whose only title is the country name;
     * the dialog has no buttons of its own.
     */
    public void createDialog(String country,String code,ArrayList<CountryPrice> arrayCountryPrice){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    MyAdapterCountryPrice arrayAdapter = new MyAdapterCountryPrice(getActivity(), R.layout.item_tariff_popup, arrayCountryPrice); 
	    View viewTarif = View.inflate(getActivity(), R.layout.dialog_country_tariffs, null);
	    TextView tvTitleDialogCountryTariffs = (TextView)viewTarif.findViewById(R.id.tvTitleDialogCountryTariffs);
	    ListView lvContryTariffs = (ListView)viewTarif.findViewById(R.id.lvCountryTariffs);
	    lvContryTariffs.setAdapter(arrayAdapter);
	    tvTitleDialogCountryTariffs.setText(country);
	    builder.setView(viewTarif);
    	AlertDialog alert = builder.create();
	    alert.show();
    }
	/**
	 * Looks up the price of one number under every plan with the "compare" action; the result goes
	 * into the fields below and into the fragment's shared tPlan* lists.
	 */
	public class getPriceNumber extends AsyncTask<String, String, Boolean> {
		// Progress Dialog
		ProgressDialog progressDialog;
		// URL of the tariffs API
		private static final String URL_USER_INFO = "https://api.voipservice.example/scripts/api/tariffs.php";
		// JSON Node names
		private static final String TAG_CODE = "code";
		JSONArray destinationArray = null,tPlansArray = null;
		JSONObject destinationObject = null,tPlansObject = null;
		// Creating JSONParser object
	    JSONParser jParser = new JSONParser();
	    IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	    /**
	     * countryCode, place and number are replaced from the reply and passed on to the dialog.
	     */
	    String countryCode,place, number;
	    String price;
	    String currency;
	    /**
	     * The number passes through clearPrefix here as well as at every call site.
	     */
	    public getPriceNumber(String number){
	    	this.number = numberSet.clearPrefix(number);
	    }
		@Override
		protected void onPreExecute() {
			// The shared lists are cleared on the UI thread before doInBackground adds to them, so
			// the dialog shows only plans from this lookup.
			tPlanCurrency.clear();
			tPlanId.clear();
			tPlanName.clear();
			tPlanPrice.clear();
			tarifNumberPB.setVisibility(View.VISIBLE);
			getNumberPricebtn.setEnabled(false);
			super.onPreExecute();
			
		}

		@Override
		protected Boolean doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "compare"));
			params.add(new BasicNameValuePair("number", number));
			params.add(new BasicNameValuePair("type", "json"));
			Boolean result = false;		
		    // Unlike the other requests, which use ipPref.getLocal(), this one picks "rus" for a
		    // Russian device language and "eng" for any other.
		    if(Locale.getDefault().getLanguage().equals("ru")){
	            params.add(new BasicNameValuePair("ulang", "rus"));
		    }else{
	            params.add(new BasicNameValuePair("ulang", "eng"));            	
		    }
			params.add(new BasicNameValuePair("username", ipPref
					.getSettings(getActivity(), "Login", "")));

			// getting JSON string from URL
			JSONGetter jsonGetter = new JSONGetter(getActivity(),
					URL_USER_INFO, params);
			JSONObject jsonNE = jsonGetter.getJson();
			int success = 0;

			try {
				if(jsonNE!=null){
				// With no reply, success stays 0 and the task returns false.
				success = jsonNE.getInt(TAG_CODE);
				Log.e("myLogs", jsonNE.toString());}
				if (success == 200) {
					result = true;
					countryCode = jsonNE.getString("country_code");
					place = jsonNE.getString("place");
					// The number shown in the dialog is the server's form of it, not what the user
					// typed.
					number = jsonNE.getString("phone");
					tPlansArray = jsonNE.getJSONArray("tplans");
					tPlansObject = tPlansArray.getJSONObject(0);
					for (int i = 0; i < tPlansArray.length(); i++) {
						tPlansObject = tPlansArray.getJSONObject(i);
						// the current plan fills price/currency, the others go to the comparison lists
						if(tPlansObject.getString("tplan_id").equals(ipPref.getSettings(getActivity(), "TplanId", ""))){
							price = tPlansObject.getString("price");
							currency = tPlansObject.getString("currency");
						}else{
							// For example, with saved TplanId "5" and plans 3, 5 and 8, plan 5
							// sets price and currency while 3 and 8 go to the lists in reply
							// order.
							tPlanId.add(tPlansObject.getString("tplan_id"));
							tPlanName.add(tPlansObject.getString("tplan_name"));
							tPlanPrice.add(tPlansObject.getString("price"));
							tPlanCurrency.add(tPlansObject.getString("currency"));
						}
						
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean auth) {
			// Only a successful lookup opens the dialog, re-enables the button and hides the
			// progress bar.
			if(auth){
				showDialogTarifByNumber(countryCode,place, number,price,currency);
				getNumberPricebtn.setEnabled(true);
				tarifNumberPB.setVisibility(View.GONE);
			}
			super.onPostExecute(auth);
		}

	}
	/**
	 * Assigned in onCreateView; openJsonTariffs sets a fresh adapter on it each time.
	 */
	ListView listView;
	
	
    
    /**
     * Keeps countries whose lowercased name contains the input text as typed, or whose prefix
     * starts with the input after dropping "+". For example, "+44" keeps prefixes 44 and 441, and
     * an empty field keeps every country. With an empty cache the lists are left as they are.
     */
    private void openJsonTariffs() {
		 JSONObject json = null;
		 if(!ipPref.getSettings(getActivity(), "Json_tariffs", "").equals("")){
			 try {
				json = new JSONObject(ipPref.getSettings(getActivity(), "Json_tariffs", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 // The three lists are cleared together so that their indexes stay in step.
			 arrayCountry.clear();
				arrayCode.clear();
				arrayCountryCode.clear();
			  
			    try{
			       JSONArray countries_prices = json.getJSONArray("countries_prices");
			       
			        //Looping Through Array and Adding to arraylist
			        for (int i=0; i<countries_prices.length(); i++)
			        {
			        	if(countries_prices.getJSONObject(i).getString("country").toLowerCase(Locale.getDefault()).contains(etInputCountry.getText()) 
			        			|| countries_prices.getJSONObject(i).getString("prefix")
			        			.startsWith(etInputCountry.getText().toString().replace("+", ""))){
			            arrayCountry.add(countries_prices.getJSONObject(i).getString("country"));
			            arrayCode.add(countries_prices.getJSONObject(i).getString("prefix"));
			            // The country code is lowercased here for the row adapter.
			            arrayCountryCode.add(countries_prices.getJSONObject(i).getString("country_code").toLowerCase(Locale.getDefault()));
			        	}
			        }   
		    }catch(JSONException e){
		        e.printStackTrace();
		    }
		 }
		// A new adapter is built on each call over the same three list objects and set on the
		// list.
		adapter = new MyAdapterTariffs(getActivity(), arrayCountry,arrayCode,arrayCountryCode);
		listView.setAdapter (adapter);
		adapter.notifyDataSetChanged();
		
    }

		/**
		 * Shows the price of a number. Logged-in users (auth_mode 1) see their own plan and the
		 * minutes left; others see three other plans and a login prompt. Rows without a plan in
		 * tPlanName, tPlanPrice and tPlanCurrency stay empty.
		 */
		public void showDialogTarifByNumber(String countryCode,
			String place, final String number, String price, String currency) {
			// Use the Builder class for convenient dialog construction
		    Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "RobotoCondRegular.ttf"); 
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View v = inflater.inflate(R.layout.dialog_tariff_by_number, null);
			
			
			
			
			ImageView ivIconTariffPremium =(ImageView)v.findViewById(R.id.ivIconTariffPremium);
			ImageView ivIconTariffEconom =(ImageView)v.findViewById(R.id.ivIconTariffEconom);
			ImageView ivIconTariffStart =(ImageView)v.findViewById(R.id.ivIconTariffStart);
			ImageView ivDialogTariffFlag = (ImageView)v.findViewById(R.id.ivDialogTariffFlag);
			ImageView ivBtnCallingFromTariff = (ImageView)v.findViewById(R.id.ivBtnCallingFromTariff);
			
			TextView tvTariffByNumberCountry = (TextView)v.findViewById(R.id.tvTariffByNumberCountry);
			TextView tvTariffByNumberPhone = (TextView)v.findViewById(R.id.tvTariffByNumberPhone);
			TextView tvTariffCurrentTP = (TextView)v.findViewById(R.id.tvTariffCurrentTP);
			TextView tvDialogTariffPriceCurrent = (TextView)v.findViewById(R.id.tvDialogTariffPriceCurrent);
			TextView tvDialogTarifTrafic = (TextView)v.findViewById(R.id.tvDialogTarifTrafic);
	        TextView tvDialogTarifTraficTitle = (TextView)v.findViewById(R.id.tvDialogTarifTraficTitle);
						
			TextView tvTPOtherFirst = (TextView)v.findViewById(R.id.tvTPOtherFirst);
			TextView tvTPOtherFirstPrice = (TextView)v.findViewById(R.id.tvTPOtherFirstPrice);
			
			TextView tvTPOtherSecond = (TextView)v.findViewById(R.id.tvTPOtherSecond);
			TextView tvTPOtherSecondPrice = (TextView)v.findViewById(R.id.tvTPOtherSecondPrice);
			
			TextView tvTPOtherThird = (TextView)v.findViewById(R.id.tvTPOtherThird);
			TextView tvTPOtherThirdPrice = (TextView)v.findViewById(R.id.tvTPOtherthirdPrice);
			TextView tvTariffErrorAuth = (TextView)v.findViewById(R.id.tvTariffErrorAuth);
			TextView tvYouTPTitle = (TextView)v.findViewById(R.id.tvYouTPTitle);
			TextView tvDialogTariffPriceTitle = (TextView)v.findViewById(R.id.tvDialogTariffPriceTitle);
			

			
			LinearLayout llCurrentTp = (LinearLayout)v.findViewById(R.id.llCurrentTp);
			LinearLayout llTpThird = (LinearLayout)v.findViewById(R.id.llTpThird);

			tvDialogTariffPriceCurrent.setTypeface(font);
			tvDialogTarifTrafic.setTypeface(font);
			tvDialogTarifTraficTitle.setTypeface(font);
			
			tvTariffByNumberCountry.setTypeface(font);
			tvTariffByNumberPhone.setTypeface(font);
			tvTariffCurrentTP.setTypeface(font);
			
			tvTPOtherFirst.setTypeface(font);
			tvTPOtherFirstPrice.setTypeface(font);
			tvTPOtherSecond.setTypeface(font);
			tvTPOtherSecondPrice.setTypeface(font);
			tvTPOtherThird.setTypeface(font);
			tvTPOtherThirdPrice.setTypeface(font);
			tvYouTPTitle.setTypeface(font);
			tvDialogTariffPriceTitle.setTypeface(font);
			tvTariffErrorAuth.setTypeface(font);
			
			
		    Resources resources = getResources();
		    // The flag drawable name is built from the country code, so "DE" looks up flag_de;
		    // getIdentifier returns 0 when there is no such drawable.
		    final int resId = resources.getIdentifier("flag_" + countryCode.toLowerCase(), "drawable",
		    		getActivity().getPackageName());
		    ivDialogTariffFlag.setImageResource(resId);
		    tvTariffByNumberPhone.setText(number);
		    tvTariffByNumberCountry.setText(place);
		    ivBtnCallingFromTariff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Calls the number exactly as the server returned it.
					new HostCall(getActivity()).startCall(number, IpPhonePreferences.OUTGOING_CALL);
				}
			});
			// price stays null when the reply lacks the current plan
			if(ipPref.getSettings(getActivity(), "auth_mode", 0)==1 && price != null){
				llCurrentTp.setVisibility(View.VISIBLE);
				tvTariffCurrentTP.setText(ipPref.getSettings(getActivity(), "Tplan", ""));
				// Builds the price text from the price, the lowercased currency and the lowercased
				// "min" string, for example "0.05 usd" followed by that string.
				tvDialogTariffPriceCurrent.setText(price + " " + 
				currency.toLowerCase() + getResources().getString(R.string.min).toLowerCase());
				// Minutes left on the balance at this price, followed by the "min" string without
				// its first character.
				tvDialogTarifTrafic.setText(getTraficForCurrentTp(price)+" "+
				getResources().getString(R.string.min).substring(1).toLowerCase());
			}else if(ipPref.getSettings(getActivity(), "auth_mode", 0)!=1){
				llTpThird.setVisibility(View.VISIBLE);
				ivIconTariffEconom.setVisibility(View.VISIBLE);
				ivIconTariffStart.setVisibility(View.VISIBLE);
				ivIconTariffPremium.setVisibility(View.VISIBLE);
				tvTariffErrorAuth.setVisibility(View.VISIBLE);
				
				// The third comparison row is filled only for users who are not logged in, and
				// only when the reply had at least three other plans.
				if(tPlanName.size() > 2){
				tvTPOtherThird.setText(getResources().getString(R.string.tp_tplan)+tPlanName.get(2));
				tvTPOtherThirdPrice.setText(tPlanPrice.get(2)+" "+
						tPlanCurrency.get(2).toLowerCase() + res.getString(R.string.min).toLowerCase());
				}
				tvTariffErrorAuth.setText(getErrorTextAuth());
			}
			
			// The first two comparison rows are filled in both modes whenever the lists hold
			// enough plans; rows beyond the list size keep their layout text.
			if(tPlanName.size() > 0){
			tvTPOtherFirst.setText(getResources().getString(R.string.tp_tplan)+tPlanName.get(0));
			tvTPOtherFirstPrice.setText(tPlanPrice.get(0)+" "+
					tPlanCurrency.get(0).toLowerCase() + res.getString(R.string.min).toLowerCase());
			}
			if(tPlanName.size() > 1){
			tvTPOtherSecond.setText(getResources().getString(R.string.tp_tplan)+tPlanName.get(1));
			tvTPOtherSecondPrice.setText(tPlanPrice.get(1)+" "+
					tPlanCurrency.get(1).toLowerCase() + res.getString(R.string.min).toLowerCase());
			}
			
			
			
			builder.setView(v);
			

			
			// The negative button only closes the dialog.
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Logged-in users are offered a plan change and others a login, matching the rows
			// shown above.
			if(ipPref.getSettings(getActivity(), "auth_mode", 0)==1){
			builder.setPositiveButton(R.string.change_tariffs,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getActivity(), DetailTPlan.class);
							startActivity(intent);
						}
					});
			}else{
				builder.setPositiveButton(R.string.authorization,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getActivity(), LoginWindow.class);
								startActivity(intent);
							}
						});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * The text gets two leading spaces, and the icon span covers the first of them, so the
		 * icon sits before the message.
		 */
		private CharSequence getErrorTextAuth() {
			ImageSpan iconSpan = new ImageSpan(getActivity(), R.drawable.unregestred);
			SpannableString text = new SpannableString("  "+getResources().getString(R.string.message_no_auth_only_gsm));
			text.setSpan(iconSpan, 0, 1, 0);
			return text;
		}



		/**
		 * Returns a fixed unlimited text for a zero price, otherwise the whole minutes the saved
		 * balance buys: balance "10" at price "0.25" gives 40. An empty or missing balance counts
		 * as 0, and a balance of zero or less gives 0.
		 */
		private CharSequence getTraficForCurrentTp(String price) {
			float pricePerMinute = Float.parseFloat(price);
			String minutesText;
			if(pricePerMinute == 0){
				minutesText = "неограниченно";
			}else{
			int timeTraffic = 0;
			String sBalance = ipPref.getSettings(getActivity(), "Balance", "0");
			if(sBalance.equals("")){
				sBalance = "0";
			}
			float balance = Float.parseFloat(sBalance);
			if(balance>0){
				// The cast to int drops the fraction, so 10 / 0.3 gives 33 rather than 33.3.
				timeTraffic = (int) (balance/pricePerMinute);
			}else{
				timeTraffic = 0;
			}
			minutesText = timeTraffic+"";
			}
			return minutesText;
		}


		
}
