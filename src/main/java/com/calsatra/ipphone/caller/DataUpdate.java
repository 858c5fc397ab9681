/*
 * Fetches the signed-in user's profile and friend list from the web service and stores them
 * locally, each on its own background thread. Profile fields go into IpPhonePreferences settings,
 * and friends go into the "friends" table of the DatabaseHelper database. Both requests send the
 * stored "Login" setting as the username. Nothing is written unless the JSON answer has "code"
 * 200. getInstance must be called first, because it stores the Context that the worker threads
 * read.
 */
package com.calsatra.ipphone.caller;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONGetter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUpdate {

	private static final String URL_USER_INFO = "https://api.voip-service.example/scripts/api/user.php";
	private static final String URL_CONTACTS = "https://api.voip-service.example/scripts/api/contacts.php";
	
	/**
	 * JSON keys read from the "userinfo" object returned by URL_USER_INFO.
	 */
	private static final String TAG_COMPANY = "company";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_BIRTHDAY = "birthday";
	private static final String TAG_INFO = "add_info";
	private static final String TAG_JOBTITLE = "jobtitle";
	private static final String TAG_INFO_HEADER = "add_info_header";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_FAMILY = "family_name";
	private static final String TAG_MIDDLENAME = "middle_name";
	private static final String TAG_FIRSTNAME = "first_name";
	/**
	 * Status key in both responses; only the value 200 leads to stored data.
	 */
	private static final String TAG_CODE = "code";

	private static DataUpdate sUpdate;
	/**
	 * Static and replaced on every getInstance call, so a worker thread uses whichever context was
	 * stored last before its run method reads it.
	 */
	private static Context mContext;
	private DatabaseHelper dbHelper;
	/**
	 * Static handle set on the worker thread of updateListFriends and used there for the
	 * transaction.
	 */
	private static SQLiteDatabase sdb;

	private static IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	private DataUpdate() {
	}

	/**
	 * Creates the single instance on first use, but stores the given context on every call,
	 * including calls after creation.
	 */
	public static DataUpdate getInstance(Context context) {
		mContext = context;
		if (sUpdate == null) {
			sUpdate = new DataUpdate();
		}
		return sUpdate;
	}

	public void updateBalance() {
		
	}

	/**
	 * Starts a thread that posts action=personal with add_info=1 and copies the returned profile
	 * into settings. Settings are written one at a time, so if a key is missing, getString throws
	 * after the earlier fields are already saved.
	 */
	public void updateMyCard() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				List<NameValuePair> main_info = new ArrayList<NameValuePair>();
				main_info.add(new BasicNameValuePair("action", "personal"));
				main_info.add(new BasicNameValuePair("add_info", "1"));
				main_info.add(new BasicNameValuePair("type", "json"));
				main_info.add(new BasicNameValuePair("username", ipPref.getSettings(mContext, "Login", "")));

				JSONGetter jsonPersonal = new JSONGetter(mContext, URL_USER_INFO, main_info);
				// A null result skips all writes and keeps the previous profile settings.
				JSONObject JSONmyCard = jsonPersonal.getJson();

				if (JSONmyCard != null) {
					try {
						if (JSONmyCard.getInt(TAG_CODE) == 200) {
							JSONObject userinfo = JSONmyCard.getJSONObject("userinfo");
							ipPref.setSettings(mContext, "profmain_family_name", userinfo.getString(TAG_FAMILY));
							ipPref.setSettings(mContext, "profmain_first_name", userinfo.getString(TAG_FIRSTNAME));
							ipPref.setSettings(mContext, "profmain_middle_name", userinfo.getString(TAG_MIDDLENAME));
							ipPref.setSettings(mContext, "profmain_username", userinfo.getString(TAG_USERNAME));
							ipPref.setSettings(mContext, "profmain_birthday", userinfo.getString(TAG_BIRTHDAY));
							ipPref.setSettings(mContext, "profmain_gender", userinfo.getString(TAG_GENDER));
							ipPref.setSettings(mContext, "profmain_company", userinfo.getString(TAG_COMPANY));
							ipPref.setSettings(mContext, "profmain_jobtitle", userinfo.getString(TAG_JOBTITLE));
							ipPref.setSettings(mContext, "profmain_add_info_header", userinfo.getString(TAG_INFO_HEADER));
							ipPref.setSettings(mContext, "profmain_add_info", userinfo.getString(TAG_INFO));
							// the name of the personal page made on the site; empty while there is none
							ipPref.setSettings(mContext, IpPhonePreferences.PERSONAL_PAGE, userinfo.optString(IpPhonePreferences.PERSONAL_PAGE));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		});
		thread.start();

	}

	/**
	 * Starts a thread that posts action=list_friends with details=all and rebuilds the local
	 * friends table from the "friends" array.
	 */
	public void updateListFriends() {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The friends table is replaced only by a complete 200 answer. A failed request, a
				// non-200 code or a JSON error leaves the old list in place.
				dbHelper = DatabaseHelper.getInstance(mContext);
				sdb = dbHelper.getWritableDatabase();

				List<NameValuePair> list_friends = new ArrayList<NameValuePair>();
				list_friends.add(new BasicNameValuePair("action", "list_friends"));
				list_friends.add(new BasicNameValuePair("details", "all"));
				list_friends.add(new BasicNameValuePair("type", "json"));
				list_friends.add(new BasicNameValuePair("username", ipPref.getSettings(mContext, "Login", "")));
				JSONGetter jsonListFriends = new JSONGetter(mContext, URL_CONTACTS, list_friends);

				JSONObject _listFriends = jsonListFriends.getJson();

				// One ContentValues is reused for every row and cleared before each friend is
				// filled in, so no field carries over from the previous entry.
				ContentValues newValues = new ContentValues();

				try {
					if (_listFriends != null) {
						if (_listFriends.getInt("code") == 200) {
							JSONArray userListFriends = _listFriends.getJSONArray("friends");
							// The transaction starts only after the code is 200 and the "friends"
							// array has been read, so a response without that array never clears
							// the table.
							sdb.beginTransaction();
							sdb.delete("friends", null, null);

							for (int i = 0; i < userListFriends.length(); i++) {

								JSONObject mFriend = userListFriends.getJSONObject(i);
								newValues.clear();

								newValues.put("business_card_url", mFriend.getString("business_card_url"));
								newValues.put("display_name", mFriend.getString("display_name"));
								newValues.put("first_name", mFriend.getString("first_name"));
								newValues.put("info_text", mFriend.getString("info_text"));
								newValues.put("info_title", mFriend.getString("info_title"));
								newValues.put("username", mFriend.getString("username"));
								newValues.put("last_name", mFriend.getString("last_name"));
								newValues.put("middle_name", mFriend.getString("middle_name"));
								newValues.put("picture_id", mFriend.getString("picture_id"));
								newValues.put("profile_id", mFriend.getString("profile_id"));
								newValues.put("user_did", mFriend.getString("user_did"));
								// Rows are inserted in one transaction. If a malformed entry throws
								// partway through, it is rolled back and the old list stays.
								sdb.insert("friends", null, newValues);
							}
							// Marked successful only after every row is inserted; the
							// endTransaction call in finally then commits.
							sdb.setTransactionSuccessful();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The inTransaction check covers the null and non-200 paths, where
					// beginTransaction was never called.
					if (sdb.inTransaction())
						sdb.endTransaction();
				}

			}
		});
		thread.start();
	}
}
