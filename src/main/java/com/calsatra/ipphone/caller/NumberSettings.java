/*
 * Normalises phone numbers and copies the phone's system call log and SMS messages into the app's
 * "calllog" and "systemsms" tables. Names and pictures come from ContactList lookups, with an
 * "(unknown)" label when there is no match. getCallLog refreshes both tables inside a single
 * transaction, while updateSms refreshes only the SMS table.
 */
package com.calsatra.ipphone.caller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;

import calsatra.ipphone.sipua.R;

public class NumberSettings {
	
	private static NumberSettings sSettings ;
	
	/**
	 * Compared by exact string equality in isServiceNumber.
	 */
	private static String [] ServiceNumber = {"102","104","105","100000"};
	/**
	 * RussianNumber[i] is rewritten to EditRussianNumber[i], so both arrays must stay the same
	 * length and in matching order.
	 */
	private static String [] RussianNumber = {"849","890","891","892","893","894","895", "896","897","898","899"};
	private static String [] EditRussianNumber = {"+749","+790","+791","+792","+793","+794","+795", "+796","+797","+798","+799"};
	DatabaseHelper dbHelper ;
	SQLiteDatabase sdb;
	
	private NumberSettings() { }
	
	public static NumberSettings getInstance(){
		if(sSettings == null){
			sSettings = new NumberSettings() ;
		}
		return sSettings ;		
	}
	
	/**
	 * Exact match only, so "+102" or "1020" is not a service number.
	 */
	public Boolean isServiceNumber(String formatNumber){
		for(int i =0; i < ServiceNumber.length ; i++)
			if(formatNumber.equals(ServiceNumber[i]))
				return true ;
			else 
				continue;
		return false ;
	}
	
	public String clearPrefix(String number){		
		if(number != null && !number.equals("")){
			// Keeps only digits and '+'. Example: "8 (915) 123-45-67" becomes "89151234567". Its
			// first three characters, "891", match, so it becomes "+791" + "51234567" =
			// "+79151234567".
			number = number.replaceAll("[^0-9+]", "");
			// Numbers of six characters or fewer, such as service numbers, are left alone, and
			// substring(0, 3) is always in range. After a rewrite the number starts with "+7", so
			// no later prefix matches and at most one rewrite happens.
			if(number.length() > 6){
				// rewrite a leading "8" prefix to "+7"
				for(int i = 0; i < RussianNumber.length; i++){
					if(number.substring(0, 3).equals(RussianNumber[i]))
						number = EditRussianNumber[i]+number.substring(3);
				}
			}
			return number ;
		}
		else
			return number;
	}
	
	/**
	 * Reads the 500 most recent system calls by appending LIMIT to the sort clause. The deletes
	 * and inserts of both tables share one transaction.
	 */
	public void getCallLog(Context context){
		dbHelper = DatabaseHelper.getInstance(context);
		sdb = dbHelper.getWritableDatabase();
		sdb.beginTransaction();
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
				null, 
				null, 
				null,
				"date" + " DESC LIMIT 500");
		ContentValues newValues = new ContentValues() ;
		// Only calllog rows with event_type 10 are removed; all other calllog rows are kept.
		sdb.delete("calllog", "event_type"+"=?", new String[] { "10"});
		sdb.delete("systemsms", null, null);
		
		if (cursor.moveToFirst()) {
			do {

				// The number is normalised before the contact lookup, so the lookup and the stored
				// number use the same form.
				String prePhone = clearPrefix(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
								
				String name = "("+context.getResources().getString(R.string.unknown)+")";
				String pathImg = null;
				Contact contact = ContactList.get(context).getContactByNumber(prePhone); 
				if(contact != null){
					name = contact.getName();
					if(contact.getPathImg() != null)
						pathImg = contact.getPathImg();
				}

				newValues.put("number", prePhone);
				newValues.put("name", name);
				// A null or empty duration is stored as "0".
				if(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)) !=null && !cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)).equals(""))
					newValues.put("details", cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
				else
					newValues.put("details", "0");
				newValues.put("date", cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
				newValues.put("image", pathImg);
				newValues.put("type", cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
				newValues.put("event_type", DatabaseHelper.TYPE_EVENT_CALL_GSM);
				sdb.insert("calllog", null, newValues);
				newValues.clear();
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		newValues.clear();		
		// Takes up to the 1000 newest messages from the SMS provider.
		Cursor cursorSms = context.getContentResolver().query(Uri.parse("content://sms/"), 
				null, 
				null, 
				null,
				"date desc limit 1000");
		if (cursorSms.moveToFirst()) {
			do {
								
				// Skips messages whose address has no digits or dots, such as text-only sender
				// names.
				if(cursorSms.getString(cursorSms.getColumnIndex("address")) != null && !cursorSms.getString(cursorSms.getColumnIndex("address")).replaceAll("[^0-9.]", "").equals("")){
					Contact contact = ContactList.get(context).getContactByNumber(cursorSms.getString(cursorSms.getColumnIndex("address"))); 
					
					
					if(contact != null){
						
						
						newValues.put("image", contact.getPathImg());
						newValues.put("name", contact.getName());							
								
					}else{
						// An unmatched sender gets an empty image string rather than null.
						newValues.put("image", "");
						newValues.put("name","(" + context.getResources().getString(R.string.unknown) + ")");
							
					}	
					// Only the stored number is normalised here; the contact lookup above uses the
					// raw address.
					newValues.put("number", clearPrefix(cursorSms.getString(cursorSms.getColumnIndex("address"))));
					newValues.put("date", cursorSms.getString(cursorSms.getColumnIndex("date")));				
					newValues.put("details", cursorSms.getString(cursorSms.getColumnIndex("body")));				
					newValues.put("event_type", DatabaseHelper.TYPE_EVENT_SMS_GSM);				
					newValues.put("is_show", cursorSms.getString(cursorSms.getColumnIndex("read")));				
					// The system type is prefixed with "2", so a type of "1" is stored as "21".
					newValues.put("type", "2"+cursorSms.getString(cursorSms.getColumnIndex("type")));
					sdb.insert("systemsms", null, newValues);
					newValues.clear();
				}
			} while (cursorSms.moveToNext());
		}
		cursorSms.close();
		// Both tables are committed together.
		sdb.setTransactionSuccessful();
		sdb.endTransaction();
		cursor.close();
		
	}
	
	/**
	 * Rebuilds only systemsms from the 1000 newest messages, in its own transaction, using the
	 * same filter and fields as getCallLog.
	 */
	public void updateSms(Context context){
		dbHelper = DatabaseHelper.getInstance(context);
		sdb = dbHelper.getWritableDatabase();
		sdb.beginTransaction();
		sdb.delete("systemsms", null, null);
				
		Cursor cursorUpdateSms = context.getContentResolver().query(Uri.parse("content://sms/"), 
				null, 
				null, 
				null,
				"date desc limit 1000");
		
		ContentValues newValues = new ContentValues() ;
		if (cursorUpdateSms.moveToFirst()) {
			do {
				
				if( cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("address")) != null && !cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("address")).replaceAll("[^0-9.]", "").equals("")){
					Contact contact = ContactList.get(context).getContactByNumber(cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("address"))); 
					
					
					if(contact != null){
						newValues.put("image", contact.getPathImg());
						newValues.put("name", contact.getName());							
								
					}else{
						newValues.put("image", "");
						newValues.put("name","(" + context.getResources().getString(R.string.unknown) + ")");
							
					}	
					// Unlike getCallLog, the raw address is stored here without clearPrefix.
					newValues.put("number", cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("address")));
					newValues.put("date", cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("date")));				
					newValues.put("details", cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("body")));				
					newValues.put("event_type", DatabaseHelper.TYPE_EVENT_SMS_GSM);				
					newValues.put("is_show", cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("read")));				
					newValues.put("type", "2"+cursorUpdateSms.getString(cursorUpdateSms.getColumnIndex("type")));
					sdb.insert("systemsms", null, newValues);
					newValues.clear();
				}
			} while (cursorUpdateSms.moveToNext());
		}
		cursorUpdateSms.close();
		sdb.setTransactionSuccessful();
		sdb.endTransaction();
		
	}
}
