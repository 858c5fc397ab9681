package com.calsatra.ipphone.detailactivity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

/**
 * "Critical balance" screen: the stored balance and what happens when it runs out (SIP calls to
 * other than service numbers are refused).
 */
public class KritBalance extends ActionBarActivity {

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_krit_balance);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.krit_balance_title);

		TextView tvBalance = (TextView) findViewById(R.id.kritBalanceTvBalance);
		// Shows the stored values as they are, with "0" and "" when nothing is stored.
		tvBalance.setText(getString(R.string.krit_balance_current,
				ipPref.getSettings(this, IpPhonePreferences.BALANCE, "0"),
				ipPref.getSettings(this, IpPhonePreferences.CRCY_NAME, "")));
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
