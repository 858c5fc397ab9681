/*
 * Handles push messages from Google Cloud Messaging on the IntentService worker thread. For a
 * missed-call event, onHandleIntent parses the JSON details into the caller number, the called
 * number and the time. It then looks the caller up in ContactList, passes the number to
 * HostCall.startCall with the MISSED_CALL code, and posts a notification. The parsed values sit in
 * instance fields, so sendNotification can read the called number for the tap intent. Each normal
 * exit calls GCMBroadcastReceiver.completeWakefulIntent to release the wake lock held for this
 * intent.
 */
package com.calsatra.ipphone.preferences;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.fragments.StartActivity;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import calsatra.ipphone.sipua.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	/**
	 * The same id is used for every notification and as the pending-intent request code, so a new
	 * missed call replaces the previous notification rather than stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String TAG = "myLogs";

	/**
	 * Fields filled from the latest missed-call message; they are set just before sendNotification
	 * runs and keep their values between intents.
	 */
	private String extraService;
	private String extraEvent;
	private String extraAni;
	private String extraDid;
	private String extraWhen;
	
	
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send-error and deleted-message types are accepted but do nothing; only regular
			// messages are examined further.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				JSONObject detailsJSON;
				String contactName = "";
				// Acts only when service is call, event is call.missed and details is present; any
				// other regular message falls through to the wake-lock release.
				if(intent.getStringExtra("service") != null && intent.getStringExtra("service").equals("call")
						&& "call.missed".equals(intent.getStringExtra("event"))
						&& intent.getStringExtra("details") != null) {
					extraEvent = "Пропущенный вызов";
					try {
						// getString throws if ani, did or when is missing or details is not a JSON
						// object, sending control to the catch below.
						detailsJSON = new JSONObject(intent.getStringExtra("details"));
						extraAni = detailsJSON.getString("ani");
						extraDid = detailsJSON.getString("did");
						extraWhen = detailsJSON.getString("when");
					} catch (JSONException e1) {
						// details that name no caller: nothing to log or show
						e1.printStackTrace();
						// The wake lock is released here because the return skips the release at
						// the end of the method.
						GCMBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
					ContactList cl = ContactList.get(getApplicationContext());
					// A contact matched by the caller number adds its name and a dash before the
					// number in the message; no match leaves just the number.
					Contact con = cl.getContactByNumber(extraAni);
					if(con != null)
						contactName = con.getName() + " - ";
					
					String msg = "от: " + contactName + extraAni + "\n" + extraWhen;
					// Passes MISSED_CALL (3) from IpPhonePreferences, not DatabaseHelper's
					// TYPE_MISSED_CALL (16).
					new HostCall(getApplicationContext()).startCall(extraAni, IpPhonePreferences.MISSED_CALL);
					// A known contact's stored image becomes the avatar; an unknown caller passes
					// null and the layout falls back to a default drawable.
					if(con == null)
						sendNotification(msg, extraEvent, null);
					else
						sendNotification(msg, extraEvent, con.getImageContact());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	@SuppressWarnings("deprecation")
	private void sendNotification(String msg, String event, Bitmap avatar) {
		// Builds a notification with a custom layout: the RemoteViews row carries the avatar, the
		// title and the message, and the builder also sets the standard title and text.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("IP-Phone: " + event)
		        .setContentText(msg)
		        .setSound(alarmSound)
		        .setAutoCancel(true);
		
		mNotificationManager =(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		if(avatar != null)
			contentView.setImageViewBitmap(R.id.ivNotification, avatar);
		else
			contentView.setImageViewResource(R.id.ivNotification, R.drawable.favorites_img_def);
		contentView.setTextViewText(R.id.tvAppNotif, "IP-Phone: " + event);
		contentView.setTextViewText(R.id.tvStatusRegist, msg);
		builder.setContent(contentView);
		
		Intent notificationIntent = new Intent(this, StartActivity.class);
		// Tapping opens StartActivity with the called number as the number extra.
		// FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of any earlier
		// pending intent.
		notificationIntent.putExtra("number", extraDid);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);
		notification = builder.build();
		// Replaces the flags set by the builder: FLAG_INSISTENT repeats the sound until the
		// notification is cancelled or opened, and FLAG_AUTO_CANCEL removes it on tap.
		notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
