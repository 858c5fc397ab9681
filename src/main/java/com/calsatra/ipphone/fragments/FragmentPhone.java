/*
 * Dial-pad screen that filters the phone's contacts by the typed digits and starts outgoing calls.
 * Typing in the number field, whether through the on-screen keys or the keyboard, starts a new
 * GetAllContacts task, as do onCreateView and onResume. That task runs getAllContactsList in the
 * background and then swaps the matches into mContacts, the list the adapter shows. Touching the
 * list hides the dial pad and stores "0" under "ContactsKeyBoard"; the dial-pad button shows the
 * pad again and stores "1". The call button removes a prefix through NumberSettings, checks the
 * length and hands the number to HostCall.
 */
package com.calsatra.ipphone.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.ui.MyAdapterPhone;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentPhone extends Fragment {
	public FragmentPhone() {
	}

	ListView listView;

	LinearLayout numberOne, numberTwo, numberThree, numberFour, numberFive, numberSix, numberSeven, numberEight, numberNine,
			numberStar, numberZero, numberGrate, llEmpty, llDialpad, llBtnDialPad, llBtnDialCall;
	Button btClearNumber, btnAddContactPhone;
	EditText etInputNumder;

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	String formatNumber, phoneNumber, errorNumber = "";

	Typeface typeface;

	/**
	 * Handed to the adapter when it is created and only changed in place, with clear and addAll,
	 * so the adapter keeps the same list; item clicks also read it by position.
	 */
	List<Contact> mContacts = new ArrayList<Contact>();
	/**
	 * Overwritten on every filter run with the full list from ContactList; it is only read, never
	 * filtered in place.
	 */
	List<Contact> newContactList= new ArrayList<Contact>();

	ArrayAdapter<Contact> adapterContact;

	ProgressBar pbNullContact;

	NumberSettings numberSet = NumberSettings.getInstance();

	Resources res;

	HostCall hostCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_layout_phone, container, false);

		hostCall = new HostCall(getActivity());
		res = getResources();

		// Loaded before initViews, because initViews applies this font to the number field and the
		// key labels below depend on it too.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "RobotoLight.ttf");

		initViews(view);

		// Built after initViews, because listView is only assigned there.
		adapterContact = new MyAdapterPhone(getActivity(), R.layout.item_lv_phone,
				mContacts);

		listView.setAdapter(adapterContact);

		// First fill; with an empty field every contact matches.
		new GetAllContacts().execute();

		// Applies the light font to the text labels inside each dial key.
		SetTypeFase(numberOne);
		SetTypeFase(numberTwo);
		SetTypeFase(numberThree);
		SetTypeFase(numberFour);
		SetTypeFase(numberFive);
		SetTypeFase(numberSix);
		SetTypeFase(numberSeven);
		SetTypeFase(numberEight);
		SetTypeFase(numberNine);
		SetTypeFase(numberStar);
		SetTypeFase(numberZero);
		SetTypeFase(numberGrate);

		return view;
	}

	private void initViews(View view) {
		pbNullContact = (ProgressBar) view.findViewById(R.id.pbNullContact);

		listView = (ListView) view.findViewById(android.R.id.list);

		llEmpty = (LinearLayout) view.findViewById(android.R.id.empty);
		listView.setEmptyView(llEmpty);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ContactDetail.class);
				// The position indexes mContacts directly, which only matches what is on screen
				// because the adapter shows that same list.
				intent.putExtra("idContact", mContacts.get(position).getId());
				startActivity(intent);
			}
		});

		// Any touch on the list collapses the dial pad and saves that state. Returning false lets
		// the touch carry on to scrolling and item clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				llDialpad.setVisibility(View.GONE);
				llBtnDialPad.setVisibility(View.VISIBLE);
				llBtnDialCall.setVisibility(View.GONE);
				ipPref.setSettings(getActivity(), "ContactsKeyBoard", "0");
				return false;
			}
		});


		etInputNumder = (EditText) view.findViewById(R.id.edInputNumber);
		etInputNumder.setTypeface(typeface);
		etInputNumder.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit starts its own task, including digits appended by the keys, the clear
				// button and the reset after a call. AsyncTask instances run only once, so a new
				// one is created each time.
				new GetAllContacts().execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnAddContactPhone = (Button) view.findViewById(R.id.btnAddContactPhone);
		btnAddContactPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				// The new-contact form is prefilled with the typed number after clearPrefix, not
				// the raw text.
				intent.putExtra(ContactsContract.Intents.Insert.PHONE,
						numberSet.clearPrefix(etInputNumder.getText().toString())
				);
				startActivity(intent);
			}
		});

		llDialpad = (LinearLayout) view.findViewById(R.id.llDialPad);

		llBtnDialPad = (LinearLayout) view.findViewById(R.id.llBtnDialPad);
		llBtnDialPad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llDialpad.setVisibility(View.VISIBLE);
				llBtnDialPad.setVisibility(View.GONE);
				llBtnDialCall.setVisibility(View.VISIBLE);
				ipPref.setSettings(getActivity(), "ContactsKeyBoard", "1");
			}
		});

		llBtnDialCall = (LinearLayout) view.findViewById(R.id.llBtnDialCall);
		llBtnDialCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				formatNumber = numberSet.clearPrefix(etInputNumder.getText().toString());
				// Numbers shorter than 6 characters after clearPrefix are refused with a toast
				// unless isServiceNumber accepts them. For example, "12345" is refused unless it
				// is a service number, while "123456" is dialled.
				if (formatNumber.length() < 6 && !numberSet.isServiceNumber(formatNumber))
					Toast.makeText(getActivity(), res.getString(R.string.min_number), Toast.LENGTH_SHORT).show();
				else {
					hostCall.startCall(formatNumber, IpPhonePreferences.OUTGOING_CALL);
					// Clearing the field fires the text watcher, which reloads the full contact
					// list.
					etInputNumder.setText("");
				}
			}
		});


		numberOne = (LinearLayout) view.findViewById(R.id.dialpadNumOne);
		numberTwo = (LinearLayout) view.findViewById(R.id.dialpadNumTwo);
		numberThree = (LinearLayout) view.findViewById(R.id.dialpadNumThree);
		numberFour = (LinearLayout) view.findViewById(R.id.dialpadNumFour);
		numberFive = (LinearLayout) view.findViewById(R.id.dialpadNumFive);
		numberSix = (LinearLayout) view.findViewById(R.id.dialpadNumSix);
		numberSeven = (LinearLayout) view.findViewById(R.id.dialpadNumSeven);
		numberEight = (LinearLayout) view.findViewById(R.id.dialpadNumEight);
		numberNine = (LinearLayout) view.findViewById(R.id.dialpadNumNine);
		numberStar = (LinearLayout) view.findViewById(R.id.dialpadNumStar);
		numberZero = (LinearLayout) view.findViewById(R.id.dialpadNumZero);
		numberGrate = (LinearLayout) view.findViewById(R.id.dialpadNumGrate);

		btClearNumber = (Button) view.findViewById(R.id.clearNumber);

		btClearNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Backspace drops only the last character, so "123" becomes "12". A single
				// character, or an empty field, ends up empty.
				if (etInputNumder.getText().length() > 1)
					etInputNumder.setText(etInputNumder.getText().toString()
							.substring(0, etInputNumder.length() - 1));
				else
					etInputNumder.setText("");
			}
		});

		// A long press clears the whole number. Returning true consumes the event so the
		// single-character delete does not also run.
		btClearNumber.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etInputNumder.setText("");
				return true;
			}
		});


		numberOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("1");
			}
		});

		numberTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("2");
			}
		});

		numberThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("3");
			}
		});

		numberFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("4");
			}
		});

		numberFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("5");
			}
		});

		numberSix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("6");
			}
		});

		numberSeven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("7");
			}
		});

		numberEight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("8");
			}
		});

		numberNine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("9");
			}
		});

		numberStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("*");
			}
		});

		numberZero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etInputNumder.append("0");
			}
		});

		// A long press on zero appends "+" instead of "0". Returning true keeps the normal click
		// from also appending "0".
		numberZero.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etInputNumder.append("+");
				return true;
			}
		});

		numberGrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "#" is only appended after at least one character, so a number cannot start with
				// it.
				if (etInputNumder.getText().length() < 1) {
					etInputNumder.setText("");
				} else {
					etInputNumder.append("#");
				}
			}
		});
	}

	/**
	 * Only direct TextView children of the key get the font; text nested deeper inside the key is
	 * left unchanged.
	 */
	private void SetTypeFase(LinearLayout dialKey) {
		for (int i = 0; i < dialKey.getChildCount(); i++) {
		    View v = dialKey.getChildAt(i);
		    if(v instanceof TextView){
		        ((TextView)v).setTypeface(typeface);
		    }
		}
	}

	/**
	 * Fills found from the full contact list, keeping only contacts whose key words contain
	 * the typed digits after one leading "+" and then one leading "7" or "8" are dropped. For
	 * example, "+7912" filters by "912", while a lone "8" stays "8" because the second strip needs
	 * at least two characters. An empty field keeps every contact.
	 */
	private void getAllContactsList(List<Contact> found){
		// ContactList supplies the complete set on each run, and matches are only added to the
		// caller's list.
		newContactList = ContactList.get(getActivity()).getContacts();

		String editNumber = etInputNumder.getText().toString();

		if(editNumber.length() > 0){
				if(editNumber.substring(0,1).equals("+"))
					editNumber = editNumber.substring(1);
				if(editNumber.length() > 1){
					if((editNumber.substring(0,1).equals("7")) || (editNumber.substring(0,1).equals("8")))
						editNumber = editNumber.substring(1);
				}
		}

		for(Contact c : newContactList){
			if(c.getKeyWords().contains(editNumber))
				found.add(c);
		}

	}

	/**
	 * One task per refresh: doInBackground collects matches into the task's own list, and
	 * onPostExecute replaces the shown contacts with them on the UI thread.
	 */
	public class GetAllContacts extends AsyncTask<String, String, Boolean> {

		// filled off the UI thread; the adapter's list takes it over on the UI thread
		List<Contact> found = new ArrayList<Contact>();

		@Override
		protected void onPostExecute(Boolean result) {
			mContacts.clear();
			mContacts.addAll(found);
			// Once results arrive, the loading indicator is hidden and the add-contact button is
			// shown; later runs simply set the same state again.
			pbNullContact.setVisibility(View.GONE);
			btnAddContactPhone.setVisibility(View.VISIBLE);
			adapterContact.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			getAllContactsList(found);
			// The result is not used; onPostExecute only passes it on to super.
			return null;
		}
	}

/**
 * Refilters on every return to the screen, so contacts added through the add-contact form or
 * elsewhere show up.
 */
public void onResume(){
	new GetAllContacts().execute();
	super.onResume();
	}

}
