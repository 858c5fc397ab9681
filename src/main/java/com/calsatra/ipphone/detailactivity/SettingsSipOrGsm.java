package com.calsatra.ipphone.detailactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

/**
 * Chooses whether calls go over SIP, GSM, or automatic; without authorisation only GSM is allowed.
 */
public class SettingsSipOrGsm extends ActionBarActivity {

	ListView lvSettingSipOrGsm;
	Ringtone ringtone = null;
	Uri ringtoneUri = null;
	String ringtonName;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_sip_or_gsm);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.set_sip_or_gsm));

		lvSettingSipOrGsm = (ListView) findViewById(R.id.lvSettingSipOrGsm);

		ArrayAdapter<String> adapterSipOrGsm = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.sip_gsm_or_auto)) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
				// The default is position 0 when authorised and 2 otherwise, so an unauthorised
				// user with no saved choice sees the third option checked.
				if(isAuth()){
					view.setChecked(position == Integer.parseInt(ipPref.getSettings(getContext(),"SIP_OR_GSM", "0")));
				}
				else{
					view.setChecked(position == Integer.parseInt(ipPref.getSettings(getContext(),"SIP_OR_GSM", "2")));
				}
				return view;
			}
		};
		
		lvSettingSipOrGsm.setAdapter(adapterSipOrGsm);
		lvSettingSipOrGsm.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (isAuth()) {
			lvSettingSipOrGsm.setItemChecked(Integer.parseInt(ipPref.getSettings(this, "SIP_OR_GSM", "0")), true);
		} else {
			lvSettingSipOrGsm.setItemChecked(
							Integer.parseInt(ipPref.getSettings(this,
									"SIP_OR_GSM", "2")), true);
		}

		lvSettingSipOrGsm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Writing is allowed only in auth mode 1; otherwise the choice is not saved and a
				// dialog explains why.
				if ((ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 1))
					ipPref.setSettings(getApplicationContext(), "SIP_OR_GSM",position + "");
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsSipOrGsm.this);
					builder.setMessage(R.string.message_no_auth_only_gsm);
					builder.setPositiveButton(android.R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// OK moves the visible check back to position 2 without saving
									// anything.
									lvSettingSipOrGsm.setItemChecked(2, true);
								}
							});
					builder.setNeutralButton(getString(R.string.authorization),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
										// The neutral button sends the user to log in instead.
										Intent intent = new Intent(
												getApplicationContext(),
												LoginWindow.class);
										startActivity(intent);
								}
							});
					builder.show();
				}
			}

		});
	}
	/**
	 * Only auth_mode 1 counts as authorised; the default 0 does not.
	 */
	public boolean isAuth() {
		return (ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 1);
	}

}
