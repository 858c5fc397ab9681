/*
 * Shows the signed-in user's profile fields and lets the user edit and send them back to a web
 * API. onCreate wires the views and starts GetMainInfo, which stores the server's ten fields in
 * IpPhonePreferences; updateUIInfo then copies the stored values into the TextViews. Tapping a row
 * opens a dialog that writes the typed text into that row's TextView, shows the save button and
 * clears isSaved. SaveEditUserInfo sends the TextViews' current text, not the preferences, with an
 * MD5 signature. While isSaved is false, onBackPressed asks before leaving, and both tasks sign
 * their requests with the stored login and password.
 */
package com.calsatra.ipphone.detailactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONParser;

import calsatra.ipphone.sipua.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMain extends ActionBarActivity implements View.OnClickListener {

	/**
	 * The TextViews are the working copy of the profile: they are filled from preferences on load,
	 * changed by the edit dialog, and read directly when saving.
	 */
	TextView tvProfileMainFamilyName, tvProfileMainFirstName, tvProfileMainMiddleName,
			tvProfileMainUsername, tvProfileMainBirthday, tvProfileMainGender,
			tvProfileMainJobTitle, tvProfileMainCompany, tvProfileMainTitleInfo,
			tvProfileMainInfo;

	/**
	 * Each row layout is the click target for editing the TextView it contains; onClick maps a row
	 * id to its TextView.
	 */
	LinearLayout llProfileMainFamilyName, llProfileMainFirstName, llProfileMainMiddleName, 
			llProfileMainUsername, llProfileMainBirthday, llProfileMainGender,
			llProfileMainJobTitle, llProfileMainCompany, llProfileMainTitleInfo,
			llProfileMainInfo;
	/**
	 * Holds the EditText of the dialog that is currently open, so the dialog's OK handler can read
	 * it after onClick returns.
	 */
	EditText etProfileMainItem;
	/**
	 * Starts true and turns false after any accepted edit. saveEditUserInfo sets it back to true,
	 * and a failed save sets it false again.
	 */
	Boolean isSaved = true;
    /**
     * Shown once something has been edited, and hidden again only after a successful save.
     */
    Button btnProfMainSave;
	/**
	 * The row chosen by the latest onClick; the OK handler writes into whichever TextView this
	 * holds when it runs.
	 */
	TextView editNowTextView;
	
	Resources res;
    Context context;
    /**
     * Shared settings store that carries the loaded profile, the login credentials and the md5
     * helper used by both tasks.
     */
    IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	/**
	 * The load starts after initViews because GetMainInfo's onPostExecute writes into the
	 * TextViews found there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_main_info);

		res = getResources();
        context = getApplicationContext();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.main_information);

		initViews();
		
		
		// Runs once per creation, so the screen shows the server's values, or the last stored ones
		// if the request fails, each time it opens.
		new GetMainInfo().execute();
	}
	
	/**
	 * Closes straight away when nothing is pending. Otherwise it offers three choices: save then
	 * close, close without saving, or stay.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(res.getString(R.string.confirmation_save_edit));
		dialog.setPositiveButton(res.getString(R.string.yes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isSaved = true;
				// saved on the way out: the screen closes once the server has the edit
				new SaveEditUserInfo() {
					@Override
					protected void onPostExecute(Boolean auth) {
						// Runs SaveEditUserInfo's own onPostExecute first, so the progress dialog
						// is closed and isSaved is reset to false on failure before finish is
						// considered; on failure the screen stays open.
						super.onPostExecute(auth);
						if (auth)
							finish();
					}
				}.execute();
			}
		}).setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Запоминаем что нажали не сохраняя;
				isSaved = true;
				// Calling back again with isSaved now true takes the else branch below, which
				// closes the screen and drops the edits.
				ProfileMain.this.onBackPressed();
			}
		}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// отмена ничего не делаем :)
			}
		});
		// Cancel leaves isSaved false, so the next back press shows this dialog again.
		if (!this.isSaved) {
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds the ten rows and their TextViews, applies the asset font to each TextView, and
	 * registers this activity as the click handler for every row.
	 */
	private void initViews() {
		// Loaded from the app's assets, so the file must ship under exactly this name.
		Typeface face = Typeface.createFromAsset(getAssets(),"RobotoCondRegular.ttf");

		//Поля с информацией
		tvProfileMainFamilyName = (TextView) findViewById(R.id.tvProfileMainFamilyName);
		tvProfileMainFirstName = (TextView) findViewById(R.id.tvProfileMainFirstName);
		tvProfileMainMiddleName = (TextView) findViewById(R.id.tvProfileMainMiddleName);
		tvProfileMainUsername = (TextView) findViewById(R.id.tvProfileMainUsername);
		tvProfileMainBirthday = (TextView) findViewById(R.id.tvProfileMainBirthday);
		tvProfileMainGender = (TextView) findViewById(R.id.tvProfileMainGender);
		tvProfileMainJobTitle = (TextView) findViewById(R.id.tvProfileMainJobTitle);
		tvProfileMainCompany = (TextView) findViewById(R.id.tvProfileMainCompany);
		tvProfileMainTitleInfo = (TextView) findViewById(R.id.tvProfileMainTitleInfo);
		tvProfileMainInfo = (TextView) findViewById(R.id.tvProfileMainInfo);

		//Линейки
		llProfileMainFamilyName = (LinearLayout) findViewById(R.id.llProfileMainFamilyName);
		llProfileMainFirstName = (LinearLayout) findViewById(R.id.llProfileMainFirstName);
		llProfileMainMiddleName = (LinearLayout) findViewById(R.id.llProfileMainMiddleName);
		llProfileMainUsername = (LinearLayout) findViewById(R.id.llProfileMainUsername);
		llProfileMainBirthday = (LinearLayout) findViewById(R.id.llProfileMainBirthday);
		llProfileMainGender = (LinearLayout) findViewById(R.id.llProfileMainGender);
		llProfileMainJobTitle = (LinearLayout) findViewById(R.id.llProfileMainJobTitle);
		llProfileMainCompany = (LinearLayout) findViewById(R.id.llProfileMainCompany);
		llProfileMainTitleInfo = (LinearLayout) findViewById(R.id.llProfileMainTitleInfo);
		llProfileMainInfo = (LinearLayout) findViewById(R.id.llProfileMainInfo);

		//Изменяем шрифты
		tvProfileMainFamilyName.setTypeface(face);
		tvProfileMainFirstName.setTypeface(face);
		tvProfileMainMiddleName.setTypeface(face);
		tvProfileMainUsername.setTypeface(face);
		tvProfileMainBirthday.setTypeface(face);
		tvProfileMainGender.setTypeface(face);
		tvProfileMainJobTitle.setTypeface(face);
		tvProfileMainCompany.setTypeface(face);
		tvProfileMainTitleInfo.setTypeface(face);
		tvProfileMainInfo.setTypeface(face);

		//OnClickListener
		llProfileMainFamilyName.setOnClickListener(this);
		llProfileMainFirstName.setOnClickListener(this);
		llProfileMainMiddleName.setOnClickListener(this);
		llProfileMainUsername.setOnClickListener(this);
		llProfileMainBirthday.setOnClickListener(this);
		llProfileMainGender.setOnClickListener(this);
		llProfileMainJobTitle.setOnClickListener(this);
		llProfileMainCompany.setOnClickListener(this);
		llProfileMainTitleInfo.setOnClickListener(this);
		llProfileMainInfo.setOnClickListener(this);

        //Обработка кнопки сохранить
        btnProfMainSave = (Button) findViewById(R.id.btnProfMainSave);
        btnProfMainSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEditUserInfo();
            }
        });
	}

    /**
     * Marks the screen as saved before the request starts; SaveEditUserInfo.onPostExecute turns
     * the flag back to false if the server does not answer with code 200.
     */
    protected void saveEditUserInfo() {
        this.isSaved = true;
        new SaveEditUserInfo().execute();
    }

    /** "2" when the gender row shows the female word, else "1" (as updateUIInfo shows them). */
    private String gender() {
        return tvProfileMainGender.getText().toString().trim().equalsIgnoreCase(res.getString(R.string.female)) ? "2" : "1";
    }

    /**
     * Reads only from preferences, so it shows whatever GetMainInfo last stored, or empty strings
     * if nothing has been stored yet.
     */
    public void updateUIInfo() {
		this.tvProfileMainFamilyName.setText(ipPref.getSettings(context, "profmain_family_name", ""));
		this.tvProfileMainFirstName.setText(ipPref.getSettings(context, "profmain_first_name", ""));
		this.tvProfileMainMiddleName.setText(ipPref.getSettings(context, "profmain_middle_name", ""));
		this.tvProfileMainUsername.setText(ipPref.getSettings(context, "profmain_username", ""));
		this.tvProfileMainBirthday.setText(ipPref.getSettings(context, "profmain_birthday", ""));
		this.tvProfileMainCompany.setText(ipPref.getSettings(context, "profmain_company", ""));
		this.tvProfileMainJobTitle.setText(ipPref.getSettings(context, "profmain_jobtitle", ""));
		this.tvProfileMainTitleInfo.setText(ipPref.getSettings(context, "profmain_add_info_header", ""));
		this.tvProfileMainInfo.setText(ipPref.getSettings(context, "profmain_add_info", ""));

        // Gender is stored as a code. For example, "2" shows the female string, while "1", a
        // missing value or any other value shows the male string; gender() maps the shown word
        // back to the code.
        if (ipPref.getSettings(context, "profmain_gender", "1").equals("2")) {
            this.tvProfileMainGender.setText(res.getString(R.string.female));
        }else{
            this.tvProfileMainGender.setText(res.getString(R.string.male));
        }
	}


	//Обработчик нажатий на Информацию для изменения
	@Override
	public void onClick(View v) {
		// Gender is edited as free text, like the other fields, and gender() later sends "2" only
		// if the text equals the female string, ignoring case and surrounding spaces.
		String titleEdit = "";
		Resources res = getResources();
		// Defaults to the family-name row; each of the ten rows registered in initViews has its
		// own case below, which replaces it.
		editNowTextView = tvProfileMainFamilyName;

		//определяем какое изменить
		switch (v.getId()) {
		case R.id.llProfileMainFamilyName:
			editNowTextView = tvProfileMainFamilyName;
			titleEdit = res.getString(R.string.enter_surname);
			break;
		case R.id.llProfileMainFirstName:
			editNowTextView = tvProfileMainFirstName;
			titleEdit = res.getString(R.string.enter_name);
			break;
		case R.id.llProfileMainMiddleName:
			editNowTextView = tvProfileMainMiddleName;
			titleEdit = res.getString(R.string.enter_middlename);
			break;
		case R.id.llProfileMainUsername:
			editNowTextView = tvProfileMainUsername;
			titleEdit = res.getString(R.string.enter_display_name);
			break;
		case R.id.llProfileMainBirthday:
			editNowTextView = tvProfileMainBirthday;
			titleEdit = res.getString(R.string.enter_birth);
			break;
		case R.id.llProfileMainGender:
			editNowTextView = tvProfileMainGender;
			titleEdit = res.getString(R.string.enter_gender);
			break;
		case R.id.llProfileMainCompany:
			editNowTextView = tvProfileMainCompany;
			titleEdit = res.getString(R.string.enter_company);
			break;
		case R.id.llProfileMainJobTitle:
			editNowTextView = tvProfileMainJobTitle;
			titleEdit = res.getString(R.string.enter_jobtitle);
			break;
		case R.id.llProfileMainTitleInfo:
			editNowTextView = tvProfileMainTitleInfo;
			titleEdit = res.getString(R.string.enter_title_info);
			break;
		case R.id.llProfileMainInfo:
			editNowTextView = tvProfileMainInfo;
			titleEdit = res.getString(R.string.enter_info);
			break;
		}

		// A fresh layout is inflated for every click, so etProfileMainItem always refers to the
		// dialog currently shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View layout = factory.inflate(R.layout.profile_main_edit_item, null);
		builder.setView(layout);
		builder.setTitle(titleEdit);
		etProfileMainItem = (EditText) layout.findViewById(R.id.etProfileMainItem);
		// Pre-fills the dialog with the row's current text, so an unchanged OK still marks the
		// screen as unsaved.
		etProfileMainItem.setText(editNowTextView.getText().toString());

		//по нажатию ок переносим текст из EditText в редактируемое поле
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the TextView changes here; nothing reaches preferences or the
						// server until SaveEditUserInfo runs.
						editNowTextView.setText(etProfileMainItem.getText());
						btnProfMainSave.setVisibility(View.VISIBLE);
						isSaved = false;
					}
				});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	
	//Загрузка общей информации пользователя
	public class GetMainInfo extends AsyncTask<String, String, Boolean> {
		private static final String URL_USER_INFO = "https://api.voip-service.example/scripts/api/user.php?";
        private static final String TAG_CODE = "code";
        private static final String TAG_USERNAME = "username";
        private static final String TAG_FAMILY = "family_name";
        private static final String TAG_FIRSTNAME = "first_name";
        private static final String TAG_MIDDLENAME = "middle_name";
        private static final String TAG_BIRTHDAY = "birthday";
        private static final String TAG_GENDER = "gender";
        private static final String TAG_COMPANY = "company";
        private static final String TAG_JOBTITLE = "jobtitle";
        private static final String TAG_INFO_HEADER = "add_info_header";
        private static final String TAG_INFO = "add_info";

        /**
         * Non-cancelable, so the screen is blocked until onPostExecute closes it.
         */
        ProgressDialog progressDialog;
        JSONParser jParser = new JSONParser();
        /**
         * The userinfo object from the response, kept after doInBackground has read its fields.
         */
        JSONObject userinfo = null;
 
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileMain.this);
			progressDialog.setMessage(ProfileMain.this.res.getString(R.string.wait));
			progressDialog.setTitle(ProfileMain.this.res.getString(R.string.updating));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Stays empty because every value travels in the URL query built by getUrl.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Boolean result = false;
			JSONObject json = jParser.makeHttpRequest(URL_USER_INFO + getUrl(), "GET", params);

            try {
				// Only code 200 stores anything; for any other code, preferences keep their
				// earlier values.
				if (json.getInt(TAG_CODE) == 200) {
					result = true;
					userinfo = json.getJSONObject("userinfo");

					//Сохраняем записи
					ipPref.setSettings(context, "profmain_family_name", userinfo.getString(TAG_FAMILY));
					ipPref.setSettings(context, "profmain_first_name", userinfo.getString(TAG_FIRSTNAME));
					ipPref.setSettings(context, "profmain_middle_name", userinfo.getString(TAG_MIDDLENAME));
					ipPref.setSettings(context, "profmain_username", userinfo.getString(TAG_USERNAME));
					ipPref.setSettings(context, "profmain_birthday", userinfo.getString(TAG_BIRTHDAY));
                    ipPref.setSettings(context, "profmain_gender", userinfo.getString(TAG_GENDER));
					ipPref.setSettings(context, "profmain_company", userinfo.getString(TAG_COMPANY));
					ipPref.setSettings(context, "profmain_jobtitle", userinfo.getString(TAG_JOBTITLE));
					ipPref.setSettings(context, "profmain_add_info_header", userinfo.getString(TAG_INFO_HEADER));
					ipPref.setSettings(context, "profmain_add_info", userinfo.getString(TAG_INFO));
				} else {
					result = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // The returned flag is not used by onPostExecute, which refreshes from preferences
            // either way.
            return result;
		}

		/**
		 * Builds the query string for the load request. It returns the fields plus "signature="
		 * and the MD5 of the same fields with "&password=" and the encoded password appended, so
		 * the password itself is not in the URL.
		 */
		private String getUrl(){
            String username = ipPref.getSettings(context, "Login", "");
            String password = ipPref.getSettings(context, "Password", "");
            // Encodes the credentials before they go into the query and the hash, so a space is
            // sent as "+"; for example "a b" becomes "a+b".
            username = URLEncoder.encode(username);
            password = URLEncoder.encode(password);

            String preParam = "action=personal"
                    + "&add_info=1"
                    + "&type=json"
                    + "&username=" + username + "&";

            // preParam already ends in "&", so the hashed text reads "...&username=u&&password=p",
            // while the text sent reads "...&username=u&signature=...".
            String parametrs = preParam + "&password=" + password;
            String md5Param = ipPref.md5(parametrs);

            return preParam + "signature=" + md5Param;
		}

        @Override
        protected void onPostExecute(Boolean auth) {
            progressDialog.cancel();
            // Called on success and failure alike; after a failed request the rows show the last
            // stored profile, or blanks if none has been stored.
            updateUIInfo();
            super.onPostExecute(auth);
        }
    }

 
    /**
     * Sends every row's current text to the server; its onPostExecute hides the save button on
     * success and sets isSaved back to false on failure.
     */
    public class SaveEditUserInfo extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        private static final String URL_USER_UPDATE = "https://api.voip-service.example/scripts/api/user.php?";
        JSONParser jParser = new JSONParser();
 
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileMain.this);
			progressDialog.setMessage(ProfileMain.this.res.getString(R.string.wait));
			progressDialog.setTitle(ProfileMain.this.res.getString(R.string.saving));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
            // The pairs are added in the same order as the fields in getSignature's string.
            List<NameValuePair> param = new ArrayList<NameValuePair>(2);
            param.add(new BasicNameValuePair("action", "update_info"));
            param.add(new BasicNameValuePair("add_info_header", tvProfileMainTitleInfo.getText().toString()));
            param.add(new BasicNameValuePair("add_info_text", tvProfileMainInfo.getText().toString()));
            param.add(new BasicNameValuePair("birthday", tvProfileMainBirthday.getText().toString()));
            param.add(new BasicNameValuePair("company", tvProfileMainCompany.getText().toString()));
            param.add(new BasicNameValuePair("display_name", tvProfileMainUsername.getText().toString()));
            param.add(new BasicNameValuePair("family_name", tvProfileMainFamilyName.getText().toString()));
            param.add(new BasicNameValuePair("first_name", tvProfileMainFirstName.getText().toString()));
            param.add(new BasicNameValuePair("gender", gender()));
            param.add(new BasicNameValuePair("jobtitle", tvProfileMainJobTitle.getText().toString()));
            param.add(new BasicNameValuePair("middle_name", tvProfileMainMiddleName.getText().toString()));
            param.add(new BasicNameValuePair("type", "json"));
            param.add(new BasicNameValuePair("username", ipPref.getSettings(context, "Login", "")));
            // The signature is computed here, on the background thread, from the same TextViews
            // that were read into the list above.
            param.add(new BasicNameValuePair("signature", getSignature()));

            // The list is passed as the request parameters, while the signature covers the
            // URL-encoded form of the same values.
            JSONObject json = jParser.makeHttpRequest(URL_USER_UPDATE, "GET", param);
			// optInt gives 0 when "code" is missing, so a reply without a code counts as a failed
			// save.
			return json.optInt("code") == 200;
		}

        /**
         * Hashes the update fields in the same order and with the same names as the parameter list
         * in doInBackground, then appends "&password=" and the password; changing a field in one
         * place without the other makes the hashed text differ from what is sent.
         */
        private String getSignature(){
            String username = ipPref.getSettings(context, "Login", "");
            String password = ipPref.getSettings(context, "Password", "");
            username = URLEncoder.encode(username);
            password = URLEncoder.encode(password);

            // Each text value is URL-encoded here. Gender is not encoded, since gender() only ever
            // returns "1" or "2".
            String preParam = "action=update_info"
                    + "&add_info_header=" + URLEncoder.encode(tvProfileMainTitleInfo.getText().toString())
                    + "&add_info_text=" + URLEncoder.encode(tvProfileMainInfo.getText().toString())
                    + "&birthday=" + URLEncoder.encode(tvProfileMainBirthday.getText().toString())
                    + "&company=" + URLEncoder.encode(tvProfileMainCompany.getText().toString())
                    + "&display_name=" + URLEncoder.encode(tvProfileMainUsername.getText().toString())
                    + "&family_name=" + URLEncoder.encode(tvProfileMainFamilyName.getText().toString())
                    + "&first_name=" + URLEncoder.encode(tvProfileMainFirstName.getText().toString())
                    + "&gender=" + gender()
                    + "&jobtitle=" + URLEncoder.encode(tvProfileMainJobTitle.getText().toString())
                    + "&middle_name=" + URLEncoder.encode(tvProfileMainMiddleName.getText().toString())
                    + "&type=json"
                    + "&username=" + username
                    + "&";

            // As in getUrl, the trailing "&" of preParam plus "&password=" puts two ampersands
            // before the password in the hashed text.
            String parametrs = preParam + "&password=" + password;
            String md5Param = ipPref.md5(parametrs);

            // Only the hash is returned; the login is sent in plain form as the separate username
            // parameter.
            return md5Param;
        }

        @Override
        protected void onPostExecute(Boolean auth) {
            progressDialog.cancel();
            // a refused or failed save keeps the edits unsaved: the button stays, back asks again
            if (auth)
                btnProfMainSave.setVisibility(View.GONE);
            else
                isSaved = false;
            super.onPostExecute(auth);
        }
	}
}
