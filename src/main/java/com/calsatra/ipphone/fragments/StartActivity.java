package com.calsatra.ipphone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsatra.ipphone.navigationdrawer.MainActivity;

/**
 * Launcher entry: opens the main screen (the drawer's phone page) and closes itself. Used from the
 * launcher, the SIP status notification and the push notification.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
