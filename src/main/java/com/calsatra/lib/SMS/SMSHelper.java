package com.calsatra.lib.SMS;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Marks messages in the system SMS store: the delivery status, and the server's uid of a message
 * sent through the API (kept in the "protocol" column).
 */
public final class SMSHelper {

	private static final Uri SMS_URI = Uri.parse("content://sms");

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private SMSHelper() {}

	public static void updateSMSStatus(Context context, long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Only the row whose _id matches is changed. If no row matches, nothing changes.
		context.getContentResolver().update(SMS_URI, values, "_id=?", new String[] { Long.toString(id) });
	}

	/** Returns the message's Uri. */
	public static Uri updateSMSProtocol(Context context, long id, String uid) {
		// Here the row is addressed by the id in the Uri instead of by a selection. The same Uri
		// is returned to the caller.
		Uri uri = ContentUris.withAppendedId(SMS_URI, id);
		ContentValues values = new ContentValues();
		values.put("protocol", uid);
		context.getContentResolver().update(uri, values, null, null);
		return uri;
	}
}
