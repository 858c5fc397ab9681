/*
 * Shows the SIP call, GSM call and SMS history from the local database as one list with a row per
 * number, filtered live as the user types on a built-in dialpad. onCreateView inflates the layout,
 * wires the dialpad through initDialPad and binds MyAdapterPhoneHistory to six parallel lists.
 * selectBdCallLog refills those lists from a query that getSetFilter assembles from three
 * preference switches, then notifies the adapter. Every edit of the number field re-runs that
 * query, and onResume reloads the list unfiltered. The dialpad's open or closed state is written
 * to the "HistoryKeyBoard" setting, and onDestroy switches all three source filters back on.
 */
package com.calsatra.ipphone.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.detailactivity.FeedDetail;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.ui.MyAdapterPhoneHistory;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class FragmentPhoneHistory extends Fragment {
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	NumberSettings numberSet = NumberSettings.getInstance();
	DatabaseHelper dbHelper;
	SQLiteDatabase sdb;
	ListView lvCallLog;
	/**
	 * These six lists are parallel: index i in each describes the same history row, so
	 * selectBdCallLog always adds to all six together. The adapter holds these exact list objects,
	 * so they must be cleared and refilled in place, never reassigned.
	 */
	ArrayList<String> arrayContactName = new ArrayList<String>();
	ArrayList<String> arrayContactPhone = new ArrayList<String>();
	ArrayList<String> arrayContactCount = new ArrayList<String>();
	ArrayList<String> arrayContactImg = new ArrayList<String>();
	ArrayList<String> arrayContactType = new ArrayList<String>();
	ArrayList<String> arrayContactDate = new ArrayList<String>();
	MyAdapterPhoneHistory adapterCallLog;
	View view;
	Context context;
	/**
	 * Scratch value reused for each row inside selectBdCallLog; it is only meaningful during that
	 * loop.
	 */
	String count;
	EditText etInputNumder;
	Typeface typeface;
	Resources res;
	ViewGroup vContainer;
	Handler myHandler;
	LinearLayout llDialpad, llBtnDialPad, llBtnDialCall;
	Button btClearNumber;
	LayoutInflater linflat;
	LinearLayout llCustomTab;
	Bundle savedInstState;
	HostCall hostCall;
	String formatNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // A new HostCall is built each time the view is created; the call button in initDialPad
		 // uses it.
		 hostCall = new HostCall(getActivity());
		linflat = inflater;
		vContainer = container;
		savedInstState = savedInstanceState;

		view = inflater.inflate(R.layout.fragment_layout_phone_call_log,
				container, false);
		// The application context outlives the activity, which lets onDestroy and the contact
		// lookup still use it.
		context = this.getActivity().getApplicationContext();
		res = getResources();
		llCustomTab = (LinearLayout) getActivity().findViewById(
				R.id.llCustomTab);

		dbHelper = DatabaseHelper.getInstance(getActivity());
		lvCallLog = (ListView) view.findViewById(R.id.lvCallLog);
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"RobotoLight.ttf");


		// initDialPad looks its widgets up in view, so it must run after the inflate above.
		initDialPad();
		adapterCallLog = new MyAdapterPhoneHistory(getActivity(),
				arrayContactName, arrayContactPhone, arrayContactCount,
				arrayContactImg, arrayContactType, arrayContactDate);

		lvCallLog.setAdapter(adapterCallLog);		
		 // The adapter must exist before this call, because selectBdCallLog ends with
		 // adapterCallLog.notifyDataSetChanged().
		 selectBdCallLog("");

		// Any touch on the list collapses the dialpad and records the closed state. Returning
		// false lets scrolling and item clicks still receive the event.
		lvCallLog.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				llDialpad.setVisibility(View.GONE);
				llBtnDialPad.setVisibility(View.VISIBLE);
				llBtnDialCall.setVisibility(View.GONE);
				ipPref.setSettings(getActivity(), "HistoryKeyBoard", "0");
				return false;
			}
		});

		lvCallLog.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The number is passed through clearPrefix here, while the long-press menu's
				// second item sends the raw stored number.
				Intent intentFeedDetail = new Intent(getActivity(),
						FeedDetail.class);
				intentFeedDetail.putExtra("number",
						numberSet.clearPrefix(arrayContactPhone.get(position)));
				startActivity(intentFeedDetail);
			}
		});

		lvCallLog.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				AlertDialog.Builder adb = new AlertDialog.Builder(
						getActivity());
				// The menu labels come from a string array resource; their positions map to the
				// switch cases below (0 to 4).
				ArrayAdapter<String> listContextMenu = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_list_item_1,
						res.getStringArray(R.array.favorites_item_menu));

				adb.setAdapter(listContextMenu,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Opens the SMS app addressed to this row's number via an "sms:"
								// URI.
								case 0:
									startActivity(
											new Intent(
													Intent.ACTION_VIEW,
													Uri.fromParts(
															"sms",
															arrayContactPhone
																	.get(position),
															null)));
									break;

								case 1:
									Intent intent = new Intent(getActivity(),
											FeedDetail.class);
									intent.putExtra("number", arrayContactPhone
											.get(position));
									startActivity(intent);
									break;
								case 2:
									// If no contact matches the number, c is null and the choice
									// does nothing.
									Contact c = ContactList.get(context)
											.getContactByNumber(
													arrayContactPhone
															.get(position));
									if (c != null) {
										Intent intentDetail = new Intent(
												getActivity(),
												ContactDetail.class);
										intentDetail.putExtra("idContact",
												c.getId());
										startActivity(
												intentDetail);
									}
									break;
								case 3:
									// setText fires the TextWatcher from initDialPad, so the list
									// immediately re-filters to this number.
									etInputNumder.setText(arrayContactPhone
											.get(position));
									llDialpad.setVisibility(View.VISIBLE);
									llBtnDialPad.setVisibility(View.GONE);
									llBtnDialCall.setVisibility(View.VISIBLE);
									ipPref.setSettings(getActivity(),
											"HistoryKeyBoard", "1");
									break;
								case 4:
									ClipboardManager clipboard = (ClipboardManager) getActivity()
											.getSystemService(
													Context.CLIPBOARD_SERVICE);
									clipboard
											.setText(arrayContactPhone
													.get(position));
									break;
								}
							}
						});
				adb.show();
				// consumed, so the release does not also fire the item click
				return true;
			}

		});

		return view;
	}

	@Override
	public void onResume() {

		// Reloads with an empty filter so entries added while the fragment was hidden appear,
		// whatever the number field holds.
		selectBdCallLog("");
		super.onResume();
	}

	private void clearAllArray() {
		arrayContactCount.clear();
		arrayContactName.clear();
		arrayContactPhone.clear();
		arrayContactImg.clear();
		arrayContactType.clear();
		arrayContactDate.clear();
	}

	/**
	 * Only direct children that are TextViews (Buttons included) get the font; nested views are
	 * not visited.
	 */
	private void SetTypeFase(LinearLayout dialKey) {
		View v;
		for (int i = 0; i < dialKey.getChildCount(); i++) {
			v = dialKey.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(typeface);
			}
		}
	}

	public void selectBdCallLog(String filter) {

		// short filters become " " so that the empty substring(1) matches every number
		if (filter.length() < 2) {
			filter = " ";
		}

		// Clearing first means rows from the previous filter never mix with the new result.
		clearAllArray();

		sdb = dbHelper.getReadableDatabase();

		// A null result means all three sources are switched off, in which case the list is left
		// empty.
		String queryFilter = getSetFilter();

		if (queryFilter != null) {
			// The UNION of enabled sources becomes a derived table passed as the table argument of
			// query(). It is grouped by number, newest first. The LIMIT is appended to the orderBy
			// string because this query() overload takes no separate limit.
			String sql = "(select * from ( " + queryFilter
					+ " ) as a order by date) as b";

			// With a single max() aggregate, SQLite takes the bare columns (name, image, type)
			// from the row holding max(date), so each group shows its latest event. The 400 limit
			// applies to groups before the Java filter, so matches come only from the 400 most
			// recently active numbers.
			Cursor cursorCallLog = sdb
					.query(sql, new String[] { "*", "max(date)", "count(*)" },
							null, null, "number", null, " max(date) DESC LIMIT 400");
			if (cursorCallLog.moveToFirst()) {
				do {
					// Numbers of two characters or fewer are skipped.
					if (cursorCallLog.getString(cursorCallLog.getColumnIndex("number"))
							.length() > 2) {

						// A row matches if the keypad digits of its name contain the whole filter,
						// or if its number contains the filter minus its first character. For
						// example, typing "526" matches the name "Jan" (keypad "526") or any
						// number containing "26". With the " " filter the name test can never
						// pass, since the digit string has no space. The number test then checks
						// for the empty string, which every number contains.
						if (temporaryNameToT9(
								cursorCallLog.getString(cursorCallLog
										.getColumnIndex("name"))).contains(
								filter)
								|| cursorCallLog.getString(
										cursorCallLog.getColumnIndex("number"))
										.contains(filter.substring(1))) {
							arrayContactPhone
									.add(cursorCallLog.getString(cursorCallLog
											.getColumnIndex("number")));
							arrayContactName
									.add(cursorCallLog.getString(cursorCallLog
											.getColumnIndex("name")));
							arrayContactImg
									.add(cursorCallLog.getString(cursorCallLog
											.getColumnIndex("image")));
							arrayContactType
									.add(cursorCallLog.getString(cursorCallLog
											.getColumnIndex("type")));
							arrayContactDate.add(cursorCallLog
									.getString(cursorCallLog
											.getColumnIndex("max(date)")));
							count = cursorCallLog
									.getString(cursorCallLog
											.getColumnIndex("count(*)"));
							// A single event gets no counter; otherwise the count is shown in
							// brackets, e.g. 3 becomes "(3)".
							if (count.equals("1")) {
								count = "";
							} else {
								count = "(" + count + ")";
							}

							arrayContactCount.add(count);
						}
					}
				} while (cursorCallLog.moveToNext());
			}
			cursorCallLog.close();
		} else {
			clearAllArray();
		}
		
		// Runs even when queryFilter was null, so the adapter also picks up an emptied list.
		adapterCallLog.notifyDataSetChanged();
	}

	// Converts a name into the digits of the phone keypad keys for its letters
	private String temporaryNameToT9(String name) {
		String keywordsBuilder = "";
		if (name != null && name != "") {
			for (int i = 0; i < name.length(); i++) {

				if (("абвгАБВГabcABC").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "2";
				}
				if (("деёжзДЕЁЖЗdefDEF").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "3";
				}
				if (("ийклИЙКЛghiGHI").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "4";
				}
				if (("мнопМНОПjklJKL").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "5";
				}

				if (("рстуРСТУmnoMNO").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "6";
				}
				if (("фхцчФХЦЧpqrsPQRS").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "7";
				}

				if (("шщъыШЩЪЫtuvTUV").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "8";
				}
				if (("ьэюяЬЭЮЯwxyzWXYZ").contains(Character.toString(name
						.charAt(i)))) {
					keywordsBuilder += "9";
				}

			}
			return keywordsBuilder;
		}
		return keywordsBuilder;
	}

	@Override
	public void onDestroy() {
		// Resetting all three source switches to "1" means the next instance shows every kind of
		// history.
		ipPref.setSettings(context, "filter_history_gsm_call", "1");
		ipPref.setSettings(context, "filter_history_gsm_sms", "1");
		ipPref.setSettings(context, "filter_history_sip_call", "1");
		super.onDestroy();
	}

	/**
	 * Builds a SELECT for each enabled source in the order SIP calls, GSM calls, SMS, and joins
	 * them with UNION, which also drops identical rows. With SIP and SMS enabled the result is
	 * "SELECT * FROM calllog WHERE event_type = 11 UNION SELECT * FROM systemsms". With none
	 * enabled it returns null.
	 */
	private String getSetFilter() {

		boolean sipCall = ipPref.getSettings(context,
				"filter_history_sip_call", "1").equals("1");
		boolean gsmCall = ipPref.getSettings(context,
				"filter_history_gsm_call", "1").equals("1");
		boolean gsmSms = ipPref.getSettings(context, "filter_history_gsm_sms",
				"1").equals("1");
		String queryCallGsm = "SELECT * FROM calllog WHERE event_type = 10";
		String queryCallSip = "SELECT * FROM calllog WHERE event_type = 11";
		String queryGsmSms = "SELECT * FROM systemsms";

		String queryFilter = null;
		ArrayList<String> queryArray = new ArrayList<String>();
		queryArray.clear();
		if (sipCall) {
			queryArray.add(queryCallSip);
		}
		if (gsmCall) {
			queryArray.add(queryCallGsm);
		}
		if (gsmSms) {
			queryArray.add(queryGsmSms);
		}

		if (queryArray.size() > 0) {
			queryFilter = queryArray.get(0);
		}

		if (queryArray.size() > 1) {
			for (int i = 1; i < queryArray.size(); i++) {
				queryFilter = queryFilter + " UNION " + queryArray.get(i);
			}
			return queryFilter;
		} else {
			return queryFilter;
		}
	}

	private void initDialPad() {
		llDialpad = (LinearLayout) view.findViewById(R.id.llDialPadCallLog);
		llBtnDialPad = (LinearLayout) view.findViewById(R.id.llBtnDialPad);
		llBtnDialCall = (LinearLayout) view.findViewById(R.id.llBtnDialCall);
		// The dialpad starts hidden; only llBtnDialPad opens it, or the long-press "put in field"
		// menu item.
		llDialpad.setVisibility(View.GONE);
		LinearLayout numberOne = (LinearLayout) view
				.findViewById(R.id.dialpadNumOne);
		LinearLayout numberTwo = (LinearLayout) view
				.findViewById(R.id.dialpadNumTwo);
		LinearLayout numberThree = (LinearLayout) view
				.findViewById(R.id.dialpadNumThree);
		LinearLayout numberFour = (LinearLayout) view
				.findViewById(R.id.dialpadNumFour);
		LinearLayout numberFive = (LinearLayout) view
				.findViewById(R.id.dialpadNumFive);
		LinearLayout numberSix = (LinearLayout) view
				.findViewById(R.id.dialpadNumSix);
		LinearLayout numberSeven = (LinearLayout) view
				.findViewById(R.id.dialpadNumSeven);
		LinearLayout numberEight = (LinearLayout) view
				.findViewById(R.id.dialpadNumEight);
		LinearLayout numberNine = (LinearLayout) view
				.findViewById(R.id.dialpadNumNine);
		LinearLayout numberStar = (LinearLayout) view
				.findViewById(R.id.dialpadNumStar);
		LinearLayout numberZero = (LinearLayout) view
				.findViewById(R.id.dialpadNumZero);

		LinearLayout numberGrate = (LinearLayout) view
				.findViewById(R.id.dialpadNumGrate);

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

		llBtnDialPad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llDialpad.setVisibility(View.VISIBLE);
				llBtnDialPad.setVisibility(View.GONE);
				llBtnDialCall.setVisibility(View.VISIBLE);
				ipPref.setSettings(getActivity(), "HistoryKeyBoard", "1");
			}
		});
		
		llBtnDialCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The prefix is stripped before the length check, so the minimum of six characters
				// applies to the cleaned number. Service numbers are exempt, so "1234" is refused
				// unless isServiceNumber accepts it.
				formatNumber = numberSet.clearPrefix(etInputNumder.getText().toString());

				if (formatNumber.length() < 6 && !numberSet.isServiceNumber(formatNumber)) {
					Toast.makeText(getActivity(),
							res.getString(R.string.min_number), Toast.LENGTH_SHORT).show();
				} else {
				
				hostCall.startCall(formatNumber, IpPhonePreferences.OUTGOING_CALL);
				// Clearing the field fires the TextWatcher, which reloads the whole list after a
				// call starts.
				etInputNumder.setText("");
				}
			}
		});

		etInputNumder = (EditText) view.findViewById(R.id.edInputNumber);
		etInputNumder.setTypeface(typeface);

		etInputNumder.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke runs a full database query and rebuilds the lists on this
				// thread.
				selectBdCallLog(etInputNumder.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btClearNumber = (Button) view.findViewById(R.id.clearNumber);
		btClearNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the last character; a field of one or zero characters is simply emptied.
				if (etInputNumder.getText().length() > 1) {
					etInputNumder
							.setText(etInputNumder
									.getText()
									.toString()
									.substring(
											0,
											etInputNumder.length() - 1));
				} else {
					etInputNumder.setText("");

				}
			}
		});

		btClearNumber.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etInputNumder.setText("");
				// Returning true consumes the long press, so the short-click backspace does not
				// also run.
				return true;
			}
		});

		numberOne.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each digit key rebuilds the text and calls setText, which fires the TextWatcher
				// and re-filters the list.
				etInputNumder.setText(etInputNumder.getText() + "1");

			}
		});

		numberTwo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "2");

			}
		});

		numberThree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "3");

			}
		});

		numberFour.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "4");

			}
		});

		numberFive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "5");

			}
		});

		numberSix.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "6");

			}
		});

		numberSeven.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "7");

			}
		});

		numberEight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "8");

			}
		});

		numberNine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "9");

			}
		});

		numberStar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "*");

			}
		});

		numberZero.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				etInputNumder.setText(etInputNumder.getText() + "0");

			}
		});
		numberZero.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing zero appends "+"; returning true keeps the ordinary click from
				// also appending "0".
				etInputNumder.setText(etInputNumder.getText() + "+");
				return true;
			}
		});

		numberGrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// "#" is only appended after at least one character; on an empty field the key
				// just sets the text to "".
				if (etInputNumder.getText().length() < 1) {
					etInputNumder.setText("");
				} else {
					etInputNumder.setText(etInputNumder.getText() + "#");
				}
			}
		});
	}
}
