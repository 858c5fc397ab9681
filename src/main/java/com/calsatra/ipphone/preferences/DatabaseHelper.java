/*
 * Defines the SQLite schema for the local store, with tables for the call log, favourite contacts,
 * favourite numbers, an SMS log and friends, and hands out one shared helper for it. Column-name
 * constants are public so other code can query these tables, and the create statements are built
 * from the same constants. getInstance builds the helper lazily at schema version 6.
 * SQLiteOpenHelper then calls onCreate for a new file or onUpgrade when the file holds an older
 * version, and onUpgrade drops every table and recreates it, discarding stored rows.
 */
package com.calsatra.ipphone.preferences;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	
	/**
	 * Call log columns; every one is declared as text, including date, event type and the show
	 * flag, so values are stored and compared as strings.
	 */
	public static final String DATABASE_TABLE_CALL_LOG = "calllog";
    public static final String CALL_LOG_ID = "pid";
	public static final String CALL_LOG_DATE = "date";
	public static final String CALL_LOG_NAME = "name";
	public static final String CALL_LOG_NUMBER = "number";
	public static final String CALL_LOG_IMAGE = "image";
	public static final String CALL_LOG_EVENT_TYPE = "event_type";
	public static final String CALL_LOG_DETAILS = "details";
	public static final String CALL_LOG_ISSHOW = "is_show";
	public static final String CALL_LOG_TYPE = "type";
	
	/**
	 * Favourite contacts table; the main_number column name is shared with the detail table below.
	 */
	public static final String DATABASE_TABLE_FAVORITES_CONTACT = "tablefavcontacts";
    public static final String FAVORITES_CONTACT_ID = "pid";
	public static final String FAVORITES_CONTACT_RATE = "rate";
	public static final String FAVORITES_CONTACT_NAME = "name";
	public static final String FAVORITES_CONTACT_IMG = "img";
	public static final String FAVORITES_CONTACT_ID_CONTACT = "idContact";
	public static final String FAVORITES_CONTACT_MAIN_NUMBER = "main_number";
	
	/**
	 * Per-number rows for favourites; number and main_number are declared not null, so an insert
	 * that leaves either out fails.
	 */
	private static final String DATABASE_TABLE_FAVORITES_DETAIL = "tablefavdetail";
    public static final String FAVORITES_DETAIL_ID = "pid";
	public static final String FAVORITES_DETAIL_NUMBER = "number";
	public static final String FAVORITES_DETAIL_NUMBER_MAIN = "main_number";
	public static final String FAVORITES_DETAIL_ID_KEY = "key";
	
	// system sms table
	public static final String DATABASE_TABLE_SYSTEM_SMS = "systemsms";
    public static final String SYSTEM_SMS_ID = "pid";
	public static final String SYSTEM_SMS_DATE = "date";
	public static final String SYSTEM_SMS_NAME = "name";
	public static final String SYSTEM_SMS_NUMBER = "number";
	public static final String SYSTEM_SMS_IMAGE = "image";
	public static final String SYSTEM_SMS_EVENT_TYPE = "event_type";
	public static final String SYSTEM_SMS_DETAILS = "details";
	public static final String SYSTEM_SMS_ISSHOW = "is_show";
	public static final String SYSTEM_SMS_TYPE = "type";
	
	// friends table
	public static final String DATABASE_TABLE_FRIEDNS = "friends";
	public static final String FRIENDS_PROFILE_ID = "profile_id";
	public static final String FRIENDS_BUSSINES_CARD_URL = "business_card_url";
	public static final String FRIENDS_DISPLAY_NAME = "display_name";
	public static final String FRIENDS_USERNAME = "username";
	public static final String FRIENDS_FIRST_NAME = "first_name";
	public static final String FRIENDS_LAST_NAME = "last_name";
	public static final String FRIENDS_MIDDLE_NAME = "middle_name";
	public static final String FRIENDS_INFO_TEXT = "info_text";
	public static final String FRIENDS_INFO_TITLE = "info_title";
	public static final String FRIENDS_PICTURE_ID = "picture_id";
	public static final String FRIENDS_USER_DID = "user_did";
	
	private static final String DATABASE_NAME = "calsatra_ipphone.db";

	/**
	 * Shared helper created by the first getInstance call and returned by every later one.
	 */
	private static DatabaseHelper mInstance = null;

	/**
	 * Event-type codes, for example TYPE_EVENT_CALL_GSM (10), which BroadcastCallLog passes to
	 * ServiceCallLog. They are a separate numbering from the call codes in IpPhonePreferences.
	 */
	public static final int TYPE_EVENT_CALL_GSM = 10;
	public static final int TYPE_EVENT_CALL_SIP = 11;
	public static final int TYPE_EVENT_SMS_GSM = 12;
	public static final int TYPE_EVENT_SMS_SIP = 13;
	public static final int TYPE_INCOMMING_CALL = 14;
	public static final int TYPE_OUTGOING_CALL = 15;
	public static final int TYPE_MISSED_CALL = 16;

	/**
	 * Each table gets an autoincrement integer _id as its primary key, and its other columns come
	 * from the constants above, so renaming a constant renames the column the next time the table
	 * is created.
	 */
	private static final String DATABASE_CREATE_CALL_LOG = "create table "
			+ DATABASE_TABLE_CALL_LOG + " (_id integer primary key autoincrement, "
			+ CALL_LOG_NAME + " text, " + CALL_LOG_NUMBER + " text, "
			+ CALL_LOG_DATE + " text, " + CALL_LOG_IMAGE + " text, "
			+ CALL_LOG_EVENT_TYPE + " text, " + CALL_LOG_DETAILS + " text, "
			+ CALL_LOG_ISSHOW + " text, " + CALL_LOG_TYPE + " text);";
	
	private static final String DATABASE_CREATE_FAVORITES_CONTACT = "create table "
			+ DATABASE_TABLE_FAVORITES_CONTACT
			+ " (_id integer primary key autoincrement, "
			+ FAVORITES_CONTACT_NAME + " text, "
			+ FAVORITES_CONTACT_RATE + " text, " 
			+ FAVORITES_CONTACT_IMG + " text, "
			+ FAVORITES_CONTACT_ID_CONTACT + " text, "
			+ FAVORITES_CONTACT_MAIN_NUMBER + " text);";

	private static final String DATABASE_CREATE_FAVORITES_DETAIL = "create table "
					+ DATABASE_TABLE_FAVORITES_DETAIL
					+ " (_id integer primary key autoincrement, "
					+ FAVORITES_DETAIL_ID_KEY + " text, "
					+ FAVORITES_DETAIL_NUMBER + " text not null, " 
					+ FAVORITES_DETAIL_NUMBER_MAIN + " text not null);";
	
	private static final String DATABASE_CREATE_SYSTEM_SMS = "create table "
			+ DATABASE_TABLE_SYSTEM_SMS + " (_id integer primary key autoincrement, "
			+ SYSTEM_SMS_NAME + " text, " + SYSTEM_SMS_NUMBER + " text, "
			+ SYSTEM_SMS_DATE + " text, " + SYSTEM_SMS_IMAGE + " text, "
			+ SYSTEM_SMS_EVENT_TYPE + " text, " + SYSTEM_SMS_DETAILS + " text, "
			+ SYSTEM_SMS_ISSHOW + " text, " + SYSTEM_SMS_TYPE + " text);";
	
	private static final String DATABASE_CREATE_FRIENDS = "create table " 
			+ DATABASE_TABLE_FRIEDNS 
			+ " (_id integer primary key autoincrement, "
			+ FRIENDS_PROFILE_ID + " text, "
			+ FRIENDS_BUSSINES_CARD_URL + " text, "
			+ FRIENDS_DISPLAY_NAME + " text, "
			+ FRIENDS_USERNAME + " text, "
			+ FRIENDS_FIRST_NAME + " text, "
			+ FRIENDS_LAST_NAME + " text, "
			+ FRIENDS_MIDDLE_NAME + " text, "
			+ FRIENDS_INFO_TEXT + " text, "
			+ FRIENDS_INFO_TITLE + " text, "
			+ FRIENDS_PICTURE_ID + " text, "
			+ FRIENDS_USER_DID + " text);";

	/**
	 * The drop statements spell out the table names as literals rather than using the constants,
	 * so a renamed table must be changed in both places. IF EXISTS lets them run even when a table
	 * is absent.
	 */
	private static final String DROP_TABLE_CALL_LOG = "DROP TABLE IF EXISTS calllog;";
	private static final String DROP_TABLE_FAVORITES_CONTACT = "DROP TABLE IF EXISTS tablefavcontacts;";
	private static final String DROP_TABLE_FAVORITES_DETAIL = "DROP TABLE IF EXISTS tablefavdetail;";
	private static final String DROP_TABLE_SYSTEM_SMS = "DROP TABLE IF EXISTS systemsms;";
	private static final String DROP_TABLE_FRIENDS = "DROP TABLE IF EXISTS friends;";

	/**
	 * Builds the helper with the application context, so no activity passed in is kept alive by
	 * the static field. The 6 is the schema version that SQLiteOpenHelper compares with the
	 * version stored in the file.
	 */
	public static DatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext(),
					DATABASE_NAME, null, 6);
		}
		return mInstance;
	}

	private DatabaseHelper(Context context, String name,
			CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	/**
	 * This public constructor opens a helper with any name and version, separate from the shared
	 * instance.
	 */
	public DatabaseHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Called by SQLiteOpenHelper when the database is first created; runs the five create
	 * statements in order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		 db.execSQL(DATABASE_CREATE_CALL_LOG);
		 db.execSQL(DATABASE_CREATE_FAVORITES_CONTACT);
		 db.execSQL(DATABASE_CREATE_FAVORITES_DETAIL);
		 db.execSQL(DATABASE_CREATE_SYSTEM_SMS);
		 db.execSQL(DATABASE_CREATE_FRIENDS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any increase in version, for example from 5 to 6, wipes all five tables and rebuilds
		// them, so call history, favourites, SMS rows and friends are lost on upgrade.
		if(newVersion > oldVersion) {
			db.execSQL(DROP_TABLE_CALL_LOG);
			db.execSQL(DROP_TABLE_FAVORITES_CONTACT);
			db.execSQL(DROP_TABLE_FAVORITES_DETAIL);
			db.execSQL(DROP_TABLE_SYSTEM_SMS);
			db.execSQL(DROP_TABLE_FRIENDS);
			// Rebuilding through onCreate keeps the upgraded schema identical to a fresh install.
			onCreate(db);
		}
	}

}
