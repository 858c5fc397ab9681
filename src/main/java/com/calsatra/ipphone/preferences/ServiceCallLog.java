/*
 * Records finished calls into the app's own "calllog" table. The service is started once per call
 * with a "typeEvent" extra. For a SIP call, the caller passes the number, call type and duration,
 * and the row is built from those plus a contact lookup. For a GSM call, the service waits four
 * seconds and then copies the newest row of the system call log. Before either insert the table is
 * trimmed, and each start stops the service by its own startId once its row is written.
 */
package com.calsatra.ipphone.preferences;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;

import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;

import calsatra.ipphone.sipua.R;

public class ServiceCallLog extends Service {

	SQLiteDatabase sdb;
	DatabaseHelper dbHelper;

	/**
	 * Static, so these values are shared by every instance and kept between starts; the SIP branch
	 * overwrites all three before each insert.
	 */
	private static String mNumber = "", mName = "";
	private static int mType = -1;

	NumberSettings numberSet = NumberSettings.getInstance();
	Contact contact = null;
	int mDuration = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {

		// A missing or -1 typeEvent writes nothing; the service stops once each start's work is
		// written.
		if (intent.getIntExtra("typeEvent", -1) == -1)
			stopSelf(startId);
		else {
			// The writable database is opened before the switch because both branches insert into
			// it, the GSM one only after its delay.
			dbHelper = DatabaseHelper.getInstance(getApplicationContext());
			sdb = dbHelper.getWritableDatabase();
			// Trimming runs on every logged event, before the new row is written.
			checkSizeDb();

			switch (intent.getIntExtra("typeEvent", 0)) {
				// GSM call: copy the latest system call log entry after a delay
				case DatabaseHelper.TYPE_EVENT_CALL_GSM:
					// The Handler binds to the thread running onStartCommand, so the delayed copy
					// runs on that same thread 4000 ms (1000 * 4) later, and stopSelf for this
					// start is called only after the row is inserted.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Add into calsatra calllog database
							addGsmInCalsatraCallLog();
							stopSelf(startId);

						}
					}, 1000 * 4);

					break;

				// SIP call
				case DatabaseHelper.TYPE_EVENT_CALL_SIP:

					// clearPrefix normalises the number before both the contact lookup and the
					// stored row, so both use the same form.
					mDuration = intent.getIntExtra("duration", 0);
					mNumber = numberSet.clearPrefix(intent
							.getStringExtra("number"));

					contact = ContactList.get(getApplicationContext())
							.getContactByNumber(mNumber);

					// An unmatched number stores the unknown label wrapped in parentheses as the
					// name, and its image column gets an empty string.
					if (contact != null)
						mName = contact.getName();
					else
						mName = "("
								+ getApplicationContext().getResources()
										.getString(R.string.unknown) + ")";

					mType = intent.getIntExtra("typeCall", 0);
					addSipInCalsatraCallLog();
					stopSelf(startId);
					break;

				default:
					stopSelf(startId);
					break;
			}

		}

		return START_NOT_STICKY;
	}

	/**
	 * The query sorts ascending by date, so the first row is the oldest. When there are more than
	 * 500 rows, every row sharing that oldest date is deleted. Only one date is removed per call,
	 * so the table stays near the limit: 500 rows grow to 501 on insert, and the next start
	 * deletes the oldest and inserts again, leaving 501.
	 */
	private void checkSizeDb() {
		Cursor cursor = sdb.query("calllog", null, null, null, null, null,
				CallLog.Calls.DATE);
		if (cursor.getCount() > 500) {
			cursor.moveToFirst();
			sdb.delete("calllog", CallLog.Calls.DATE + "=?",
					new String[] { cursor.getString(cursor.getColumnIndex("date")) });
		}
		cursor.close();
	}

	/**
	 * Builds one row from the static fields and the contact field set in onStartCommand, so it
	 * must run after them. The type codes 1, 2 and 3 are the system CallLog.Calls incoming,
	 * outgoing and missed values, the same numbering the GSM copy takes from the system log.
	 */
	private void addSipInCalsatraCallLog() {
		ContentValues newValues = new ContentValues();

		newValues.put("number", mNumber);
		newValues.put("name", mName);
		newValues.put("date", System.currentTimeMillis());
		if (contact != null)
			newValues.put("image", contact.getPathImg());
		else
			newValues.put("image", "");
		switch (mType) {

			case IpPhonePreferences.OUTGOING_CALL:
				// Only outgoing calls keep their duration in seconds; missed and incoming calls
				// store "0".
				newValues.put("type", 2);
				newValues.put("details", mDuration);
				break;

			case IpPhonePreferences.MISSED_CALL:
				newValues.put("type", 3);
				newValues.put("details", "0");
				break;

			case IpPhonePreferences.INCOMMING_CALL:
				newValues.put("type", 1);
				newValues.put("details", "0");
				break;

			// Any other call type leaves type and details unset.
			default:
				break;
		}
		newValues.put("event_type", DatabaseHelper.TYPE_EVENT_CALL_SIP);// sip

		// Insert it into the database.
		sdb.insert("calllog", null, newValues);
	}

	/**
	 * The sort clause ends with LIMIT 1, so the cursor holds at most the newest system entry, and
	 * the loop body runs once or not at all. An empty system log inserts nothing.
	 */
	private void addGsmInCalsatraCallLog() {
		Cursor cursor = getApplicationContext().getContentResolver().query(
				CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 1");
		ContentValues newValues = new ContentValues();
		if (cursor.moveToFirst()) {
			do {
				newValues
						.put("number", numberSet.clearPrefix(cursor.getString(cursor
								.getColumnIndex(CallLog.Calls.NUMBER))));
				newValues.put("name", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.CACHED_NAME)));
				// Date, type and duration are copied as strings from the system columns into the
				// same columns the SIP path fills.
				newValues.put("date",
						cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
				newValues.put("type",
						cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
				newValues.put("event_type", DatabaseHelper.TYPE_EVENT_CALL_GSM);// gsm
				newValues.put("details", cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));

				// the image of the contact with this number; empty for an unknown number
				contact = ContactList.get(getApplicationContext())
						.getContactByNumber(newValues.getAsString("number"));
				if (contact != null)
					newValues.put("image", contact.getPathImg());
				else
					newValues.put("image", "");

				sdb.insert("calllog", null, newValues);

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
