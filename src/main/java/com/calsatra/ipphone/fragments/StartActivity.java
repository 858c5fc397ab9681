package com.calsatra.ipphone.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Launcher entry: opens the main screen (the drawer's phone page) and closes itself. Used from the
 * launcher, the SIP status notification and the push notification.
 */
public class StartActivity extends Activity {

	/** The push project's sender id. */
	private static final String SENDER_ID = "calsatra-ipphone";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
		// a logged-in user is registered for push (missed calls) once per app version
		if (ipPref.isAuth(this) && (ipPref.getSettings(this, IpPhonePreferences.PROPERTY_REG_ID, "").length() == 0
				|| ipPref.getSettings(this, IpPhonePreferences.PROPERTY_APP_VERSION, 0) != appVersion()))
			registerPush(getApplicationContext());
		startActivity(new Intent(this, MainActivity.class));
		// Finished right away, so Back from the main screen does not return here.
		finish();
	}

	private int appVersion() {
		// A failed lookup gives 0 as the version.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Gets the push registration id on a worker thread and keeps it with the app version. */
	private void registerPush(final Context context) {
		// Read before the thread starts, so the stored version is the one the id was obtained
		// under.
		final int version = appVersion();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// register() blocks on the network, hence the worker thread. On IOException
					// nothing is stored, so the next start tries again.
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
					ipPref.setSettings(context, IpPhonePreferences.PROPERTY_REG_ID, regId);
					ipPref.setSettings(context, IpPhonePreferences.PROPERTY_APP_VERSION, version);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
