package com.calsatra.ipphone.detailactivity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

/**
 * Settings screen for the SIP port choice and whether incoming calls are received.
 */
public class SettingsMore extends ActionBarActivity {

	ListView lvSettingPort;
	CheckBox chbIncommingCallReceiver;
	TextView tvSettingTitleOutgoing,tvSettingTitleIncomming;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_more);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "RobotoBold.ttf");
		
		
		getSupportActionBar().setTitle(getResources().getString(R.string.settings_more));
		
		tvSettingTitleOutgoing = (TextView) findViewById(R.id.tvSettingTitleOutgoing);
		tvSettingTitleIncomming = (TextView) findViewById(R.id.tvSettingTitleIncomming);
		chbIncommingCallReceiver = (CheckBox) findViewById(R.id.chbIncommingCallReceiver);
		
		
		tvSettingTitleOutgoing.setTypeface(typefaceBold);
		tvSettingTitleIncomming.setTypeface(typefaceBold);
		
		chbIncommingCallReceiver.setTypeface(typeface);
		
		lvSettingPort = (ListView) findViewById(R.id.lvSettingPort);
		// The list shows only the first two entries of portArray, so the stored index is 0 or 1.
		String[] portArray ={getResources().getString(R.string.port) + " " + IpPhonePreferences.portArray[0],
							 getResources().getString(R.string.port) + " " +IpPhonePreferences.portArray[1]};
		ArrayAdapter<String> adapterPort = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice, portArray ){
			
		};
		lvSettingPort.setAdapter(adapterPort);
		lvSettingPort.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The stored value is the list position, not the port number; default 0 selects the first
		// port, and a non-numeric value would throw here.
		lvSettingPort.setItemChecked(Integer.parseInt(ipPref.getSettings(this, "SipPort", "0")), true);
		lvSettingPort.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved as a string because preferences store text; it is read back with parseInt
				// above.
				ipPref.setSettings(getApplicationContext(), "SipPort", position+"");	
			}
		});

		
		// Set before attaching the listener so restoring the stored state does not write it back.
		chbIncommingCallReceiver.setChecked(getSetIncommingCallReceiver());
		chbIncommingCallReceiver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){				
					ipPref.setSettings(getApplicationContext(), "ReceiveIncomingCall", "1");
				}else{
					ipPref.setSettings(getApplicationContext(), "ReceiveIncomingCall", "0");
				}
			}
		});
	}

	/**
	 * Any stored value other than "1", including absent, counts as off.
	 */
	private boolean getSetIncommingCallReceiver() {
		return ipPref.getSettings(getApplicationContext(), "ReceiveIncomingCall", "0").equals("1");
	}
	
	
}
