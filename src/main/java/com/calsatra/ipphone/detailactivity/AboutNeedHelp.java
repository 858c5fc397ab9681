/*
 * Help screen with three actions: an email to support and two calls to fixed numbers. The email
 * action builds a message prefilled with the device model, API level, app version and the stored
 * profile and account values. Both call actions go through a single HostCall created in onCreate.
 * Before calling, they check the stored auth_mode; a value of 0 shows showNoAuthWindow, which
 * offers login instead of placing the call.
 */
package com.calsatra.ipphone.detailactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

public class AboutNeedHelp extends ActionBarActivity{
	HostCall hostCall;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	TextView tvAboutCallSupport,tvAboutSendUs,tvAboutSoundCheck;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_need_help);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.help);
		// hostCall is created before the listeners are attached, so it exists by the time either
		// call action can be clicked.
		hostCall = new HostCall(this);
		Typeface font = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		tvAboutCallSupport = (TextView)findViewById(R.id.tvAboutCallSupport);
		tvAboutSendUs = (TextView)findViewById(R.id.tvAboutSendUs);
		tvAboutSoundCheck = (TextView)findViewById(R.id.tvAboutSoundCheck);
		
		tvAboutCallSupport.setTypeface(font);
		tvAboutSendUs.setTypeface(font);
		tvAboutSoundCheck.setTypeface(font);
	
		tvAboutSendUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps. EXTRA_EMAIL
				// repeats the same address for apps that read the recipient from extras.
				Intent email = new Intent(Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:support@telapp.example"));
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@telapp.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, "Сообщение из IP-PHONE");
				// The body is built at click time, so it reflects the current stored profile.
				// Unset settings become empty strings; for example, a missing middle name leaves a
				// trailing space before the "!".
				email.putExtra(Intent.EXTRA_TEXT, "Здравствуйте!"+" Мое устройство "+Build.MODEL+", Android API: "+Build.VERSION.SDK_INT+". У меня не работает приложение IP-PHONE ver."
						+ getResources().getString(R.string.app_version)+"\n"+"Описание:"+"\n\n\n\n\n"
						+"С Уважением, "+ipPref.getSettings(getApplicationContext(), "profmain_first_name", "")+" "+ipPref.getSettings(getApplicationContext(), "profmain_middle_name", "")+"!"+"\n"+"SIP: "
						+ipPref.getSettings(getApplicationContext(), "CalsatraSip", "")+", Account: "+ipPref.getSettings(getApplicationContext(), "Account", ""));
				startActivity(Intent.createChooser(email, "Send email..."));
				
			}
		});
		
		tvAboutCallSupport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// auth_mode 0 (also the default when the setting is unset) means no login. In that
				// case the support call is replaced by the login prompt.
				if(ipPref.getSettings(getApplicationContext(), "auth_mode",0)==0)
					showNoAuthWindow();
				else
					hostCall.startCall("100000",IpPhonePreferences.OUTGOING_CALL);
			}
		});
			
			
		tvAboutSoundCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same auth check as the support call; only the dialed number differs.
				if(ipPref.getSettings(getApplicationContext(), "auth_mode",0)==0)
					showNoAuthWindow();
				else
					hostCall.startCall("105",IpPhonePreferences.OUTGOING_CALL);
			}
		});	
	}
	
	/**
	 * The positive button opens LoginWindow and finishes this activity, so going back from login
	 * does not return to this screen. The negative button has an empty listener, so it only
	 * dismisses the dialog.
	 */
	private void showNoAuthWindow(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);					
		alertDialog.setMessage(R.string.message_no_auth_only_gsm);
		alertDialog.setPositiveButton(R.string.authorization, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(AboutNeedHelp.this,LoginWindow.class);
				startActivity(i);
				finish();
					
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertDialog.show();	
	}
}
