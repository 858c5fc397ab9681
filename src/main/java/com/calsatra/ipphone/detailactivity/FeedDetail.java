package com.calsatra.ipphone.detailactivity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.ui.MyAdapterFeedDetail;

import calsatra.ipphone.sipua.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Feed of one number (extra "number"): its calls (calllog) and SMS (systemsms), oldest first, with a
 * date separator row (event type 88) before each new day. The history filter keys
 * filter_history_detail_* ("0" hides a kind) apply here.
 */
public class FeedDetail extends ActionBarActivity {

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	NumberSettings numberSet = NumberSettings.getInstance();

	/**
	 * Five parallel lists, one entry per row, in display order.
	 */
	ArrayList<String> name = new ArrayList<String>();
	ArrayList<String> details = new ArrayList<String>();
	ArrayList<String> eventType = new ArrayList<String>();
	ArrayList<String> eventDate = new ArrayList<String>();
	ArrayList<String> type = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);

		// numbers are stored both normalised and raw, so both sides are compared normalised
		String number = numberSet.clearPrefix(getIntent().getStringExtra("number"));
		if (number == null)
			number = "";

		Contact contact = ContactList.get(this).getContactByNumber(number);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(contact != null ? contact.getName() : number);

		loadFeed(number);

		ListView lvFeed = (ListView) findViewById(R.id.feedDetailList);
		lvFeed.setAdapter(new MyAdapterFeedDetail(this, name, number, details, eventType,
				eventDate, type));
		lvFeed.setEmptyView(findViewById(R.id.feedDetailEmpty));
		// Rows run oldest to newest, so the list opens at the newest. An empty feed passes -1.
		lvFeed.setSelection(name.size() - 1);
	}

	private void loadFeed(String number) {
		// A kind is shown for any value other than "0"; an unset key counts as "1".
		boolean sipCall = !"0".equals(ipPref.getSettings(this,
				IpPhonePreferences.FILTER_HISTORY_DETAIL_SIP_CALL, "1"));
		boolean gsmCall = !"0".equals(ipPref.getSettings(this,
				IpPhonePreferences.FILTER_HISTORY_DETAIL_GSM_CALL, "1"));
		boolean gsmSms = !"0".equals(ipPref.getSettings(this,
				IpPhonePreferences.FILTER_HISTORY_DETAIL_GSM_SMS, "1"));

		SQLiteDatabase sdb = DatabaseHelper.getInstance(this).getReadableDatabase();
		// UNION ALL keeps every row of both tables. The date is cast so the order is numeric: as
		// text, "9" would sort after "10".
		Cursor cursor = sdb.rawQuery(
				"SELECT * FROM (SELECT name, number, date, event_type, details, type FROM calllog"
						+ " UNION ALL SELECT name, number, date, event_type, details, type FROM systemsms)"
						+ " ORDER BY CAST(date AS INTEGER)", null);

		SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM");
		String lastDay = null;
		while (cursor.moveToNext()) {
			String event = cursor.getString(3);
			// Number matching and the kind filters run here, on every row, because both sides must
			// pass through clearPrefix. 11 is a SIP call, 10 a GSM call, 12 a GSM SMS.
			if (!number.equals(numberSet.clearPrefix(cursor.getString(1)))
					|| ("11".equals(event) && !sipCall) || ("10".equals(event) && !gsmCall)
					|| ("12".equals(event) && !gsmSms))
				continue;

			String date = cursor.getString(2);
			// The date is epoch milliseconds. Rows without a date share the day "" and so one
			// separator.
			String day = date == null ? "" : dayFormat.format(Long.parseLong(date));
			if (!day.equals(lastDay)) {
				// The separator row carries the formatted day in the date field and type "0".
				addRow("", "", "88", day, "0");
				lastDay = day;
			}
			String rowDetails = cursor.getString(4);
			if (rowDetails == null)
				rowDetails = "12".equals(event) ? "" : "0";
			String rowType = cursor.getString(5);
			addRow(cursor.getString(0), rowDetails, event, date, rowType == null ? "0" : rowType);
		}
		cursor.close();
	}

	private void addRow(String rowName, String rowDetails, String rowEvent, String rowDate,
			String rowType) {
		name.add(rowName);
		details.add(rowDetails);
		eventType.add(rowEvent);
		eventDate.add(rowDate);
		type.add(rowType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
