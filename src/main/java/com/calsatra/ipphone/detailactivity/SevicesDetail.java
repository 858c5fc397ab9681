/*
 * Shows one of five service detail screens in one shared layout, chosen by the integer "position"
 * extra of the launching intent. onCreate first loads the resources, the condensed font and the
 * description view, then calls one show method. That method sets the action bar title and the
 * description text, makes its own section views visible and fills them. The call and SMS sections
 * build rows into the shared arrayFlag and arrayNumber lists and hand them to
 * MyAdapterServicesCall. The SIP number and SIP device sections read the stored "CalsatraSip"
 * setting through IpPhonePreferences, and two sections link out to web pages by starting
 * AuthGoToSite with a "url" extra.
 */
package com.calsatra.ipphone.detailactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.ui.MyAdapterServicesCall;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class SevicesDetail extends ActionBarActivity {
	
	/**
	 * Numbers listed in the call section; each row pairs the entry at index i here with the prefix
	 * at index i of arrayFlagCall, and the extension is appended when the row text is built.
	 */
	private static String[] arrayNumberCall = new String[]{"+70000000001","+70000000002","+70000000003","+70000000004",
		"+70000000005","+70000000006","+70000000007","+70000000008","+70000000009","+70000000010","+70000000011","+70000000012",
		"+70000000013","+70000000014","+70000000015","+70000000016","+70000000017","+15555550100"}; 
	
	/**
	 * Prefix shown beside each call number, read at the same index as arrayNumberCall.
	 */
	private static String[] arrayFlagCall = new String[]{"+7","+7","+7","+7",
		"+7","+7","+7","+7","+7","+7","+7","+7",
		"+7","+7","+7","+7","+7","+1"};
	
	/**
	 * Numbers for the SMS section; its three entries line up by index with the three prefixes in
	 * arrayFlagSms.
	 */
	private static String[] arrayNumberSms = new String[]{"+70000000001","+70000000002","+70000000003"}; 
	
	private static String[] arrayFlagSms = new String[]{"+7","+7","+7"};
	
	/**
	 * Row data shared by the call and SMS sections; each section clears both lists before filling
	 * them, so they hold only the rows of the section on screen, and index i of one list belongs
	 * with index i of the other.
	 */
	ArrayList<String> arrayFlag = new ArrayList<String>();
	ArrayList<String> arrayNumber = new ArrayList<String>();
	
	/**
	 * Source of the stored "CalsatraSip" and "Login" values that are folded into the displayed
	 * text.
	 */
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	
	TextView tvDescription;
	
	Resources res;
	
	 Typeface typeface;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_detail);
		
		// res and typeface must be set before the switch below, because every show method reads
		// them.
		res = getResources();
		typeface = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvDescription.setTypeface(typeface);
		
		 getSupportActionBar().setHomeButtonEnabled(true);
		
		   // A missing extra defaults to 1, the SIP number screen; any value outside 1 to 5 shows
		   // none of the sections and leaves the title unset.
		   switch (getIntent().getIntExtra("position", 1)) {
			case 1:
				showMyNumberSip();
				break;
			case 2:
				showMyVirtNumber();
				break;
			case 3:
				showMyCallNumber();
				break;
			case 4:
				showMySmsNumber();
				break;
			case 5:
				showMySipDevice();
				break;

			default:
				break;
			}
		   
		
	}

	 /**
	  * Fills the SIP device section: applies the font to its label pairs, shows the stored
	  * "CalsatraSip" value as the user id and reveals llSipDevices.
	  */
	 private void showMySipDevice() {
		getSupportActionBar().setTitle(res.getString(R.string.my_sip_device));;
		
		tvDescription.setText(res.getString(R.string.desc_sip_device));
		
		TextView tvSerDev1 = (TextView) findViewById(R.id.tvSerDev1);
		TextView tvSerDev11 = (TextView) findViewById(R.id.tvSerDev11);
		TextView tvSerDev2 = (TextView) findViewById(R.id.tvSerDev2);
		TextView tvSerDev21 = (TextView) findViewById(R.id.tvSerDev21);
		TextView tvSerDev3 = (TextView) findViewById(R.id.tvSerDev3);
		TextView tvSerDev31 = (TextView) findViewById(R.id.tvSerDev31);
		TextView tvSerDev4 = (TextView) findViewById(R.id.tvSerDev4);
		TextView tvSerDev41 = (TextView) findViewById(R.id.tvSerDev41);
		TextView tvSerDev5 = (TextView) findViewById(R.id.tvSerDev5);
		TextView tvSerDev51 = (TextView) findViewById(R.id.tvSerDev51);
		TextView tvSerDev6 = (TextView) findViewById(R.id.tvSerDev6);
		TextView tvSerDev61 = (TextView) findViewById(R.id.tvSerDev61);
		
		final TextView tvTitleUserId = (TextView) findViewById(R.id.tvTitleUserId);
		TextView tvUserId = (TextView) findViewById(R.id.tvUserId);
		
		tvSerDev1.setTypeface(typeface);
		tvSerDev11.setTypeface(typeface);
		tvSerDev2.setTypeface(typeface);
		tvSerDev21.setTypeface(typeface);
		tvSerDev3.setTypeface(typeface);
		tvSerDev31.setTypeface(typeface);
		tvSerDev4.setTypeface(typeface);
		tvSerDev41.setTypeface(typeface);
		tvSerDev5.setTypeface(typeface);
		tvSerDev51.setTypeface(typeface);
		tvSerDev6.setTypeface(typeface);
		tvSerDev61.setTypeface(typeface);
		tvTitleUserId.setTypeface(typeface);
		tvUserId.setTypeface(typeface);
		
		
		// Shows an empty string when no "CalsatraSip" setting is stored.
		tvUserId.setText(ipPref.getSettings(getApplicationContext(), "CalsatraSip", ""));
		
		// Tapping the user id title opens a plain dialog that lists other names for this id; it
		// has no buttons and is closed with back or by touching outside it.
		tvTitleUserId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(SevicesDetail.this);
				        
				        adb.setMessage("Display name, User name, Authorization name, Auth ID, User ID, Account, Phone number");
					    adb.show();
				
			}
		});
		
		LinearLayout llSipDevices = (LinearLayout) findViewById(R.id.llSipDevices);
		llSipDevices.setVisibility(View.VISIBLE);
	
		
	}

	private void showMySmsNumber() {
		 getSupportActionBar().setTitle(res.getString(R.string.number_for_sms));
		 
		 tvDescription.setText(res.getString(R.string.desc_sms_number));
		 
		 ListView lvServicesNum = (ListView) findViewById(R.id.lvServicesNum);
		 lvServicesNum.setVisibility(View.VISIBLE);
		 arrayFlag.clear();
		 arrayNumber.clear();
		 for (int i = 0; i < arrayNumberSms.length; ++i) {    
		       arrayFlag.add(arrayFlagSms[i]);
		       arrayNumber.add(arrayNumberSms[i] + ", sms: @"+ ipPref.getSettings(this, "Login", "") );
		   } 
		 
		 MyAdapterServicesCall adapter = new MyAdapterServicesCall(this, arrayFlag, arrayNumber);
		 lvServicesNum.setAdapter(adapter);
		
	}

	/**
	 * Lists the call numbers, each followed by the extension label and the stored SIP number; for
	 * a stored value 1234 and a label reading ext, row 0 becomes "+70000000001, ext 1234".
	 */
	private void showMyCallNumber() {
		getSupportActionBar().setTitle(res.getString(R.string.sip_number_our_net));;
		 
		 tvDescription.setText(res.getString(R.string.desc_call_number));
		 
		
		 
		 
		 ListView lvServicesNum = (ListView) findViewById(R.id.lvServicesNum);
		 lvServicesNum.setVisibility(View.VISIBLE);
		 arrayFlag.clear();
		 arrayNumber.clear();
		 for (int i = 0; i < arrayNumberCall.length; ++i) {    
		       arrayFlag.add(arrayFlagCall[i]);
		       // Every row gets the same extension, the stored "CalsatraSip" value, appended after
		       // the localized ext label.
		       arrayNumber.add(arrayNumberCall[i] + ", " + getResources().getString(R.string.ext) + " " + ipPref.getSettings(this, "CalsatraSip", ""));
		   } 
		 
		 MyAdapterServicesCall adapter = new MyAdapterServicesCall(this, arrayFlag, arrayNumber);
		 lvServicesNum.setAdapter(adapter);
	}

	/**
	 * Shows the virtual number description and reveals tvServicesRed as a link that opens the
	 * ordering page inside AuthGoToSite.
	 */
	private void showMyVirtNumber() {
		getSupportActionBar().setTitle(res.getString(R.string.my_virtual_number));;
		 
		 tvDescription.setText(res.getString(R.string.desc_virt_number));
		 
		 TextView tvServicesRed = (TextView) findViewById(R.id.tvServicesRed);
		 tvServicesRed.setVisibility(View.VISIBLE);
		 tvServicesRed.setTypeface(typeface);
		 tvServicesRed.setText(getResources().getString(R.string.order_virt));
		 tvServicesRed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String URL = "https://www.provider.example/index/virtual_number";
				// AuthGoToSite receives the page address through the "url" extra.
				Intent intent = new Intent(SevicesDetail.this, AuthGoToSite.class);
				intent.putExtra("url", URL);
				startActivity(intent);
			}
		});
		 
		
		
	}

	/**
	 * Reveals the SIP number block: the stored "CalsatraSip" value on its own and inside a SIP
	 * URI, plus a link to the setup page.
	 */
	private void showMyNumberSip() {
		 getSupportActionBar().setTitle(res.getString(R.string.my_number_calsatra));;
		 
		 tvDescription.setText(res.getString(R.string.desc_sip_number));
		 
		 TextView tvServicesRed = (TextView) findViewById(R.id.tvServicesRed);
		 TextView tvServicesRed2 = (TextView) findViewById(R.id.tvServicesRed2);
		 TextView tvServicesRed3 = (TextView) findViewById(R.id.tvServicesRed3);
		 
		 View viewTopTitle = findViewById(R.id.viewTopTitle);
		 
		 TextView tvSiteMore = (TextView) findViewById(R.id.tvSiteMore);
		 
		 tvServicesRed2.setVisibility(View.VISIBLE);
		 tvServicesRed3.setVisibility(View.VISIBLE);
		 viewTopTitle.setVisibility(View.VISIBLE);
		 tvSiteMore.setVisibility(View.VISIBLE);
		 
		    tvServicesRed.setTypeface(typeface);
			tvServicesRed2.setTypeface(typeface);
			tvServicesRed3.setTypeface(typeface);
			tvSiteMore.setTypeface(typeface);
		 
		 tvServicesRed2.setText(ipPref.getSettings(this, "CalsatraSip", ""));
		 // For a stored value 1234 this reads "sip: 1234@" followed by the fixed host; with
		 // nothing stored it becomes "sip: @" plus the host.
		 tvServicesRed3.setText("sip: " + ipPref.getSettings(this, "CalsatraSip", "") + "@sip.provider.example");
		  
		 tvSiteMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String URL = "https://www.provider.example/index/sip_configure2";
				Intent intent = new Intent(SevicesDetail.this, AuthGoToSite.class);
				intent.putExtra("url", URL);
				startActivity(intent);
			}
		});
		 
		 
	
		
	}


}
