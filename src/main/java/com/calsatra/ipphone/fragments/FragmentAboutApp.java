/*
 * Builds the About screen: inflates its layout, applies the condensed asset font to the text views
 * and wires up the tappable rows. The help and information rows start AboutNeedHelp and
 * AboutInformation. The bonus row starts AboutInformation with an "id" extra of 3, and the rate
 * row opens the app's store page with ACTION_VIEW. Taps on the logo are counted in
 * sendErrorLogCount, which triggers an ACRA error report.
 */
package com.calsatra.ipphone.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.AboutInformation;
import com.calsatra.ipphone.detailactivity.AboutNeedHelp;
import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

import org.acra.ACRA;

public class FragmentAboutApp extends Fragment {

	TextView aboutAppName;
	TextView aboutVerTitle;
	TextView aboutVer;
	TextView aboutNeedHelp;
	TextView aboutTitleInformation;
	TextView aboutRateApp;
	TextView aboutCopyright;
	TextView tvAboutBonus;
	LinearLayout llBtnNeedHelp;
	LinearLayout llBtnInformation;
	LinearLayout llbtnBonus;
	LinearLayout llbtnRateApp;
	/**
	 * Logo tap counter; it lives as long as this fragment instance rather than one view creation,
	 * and it is set back to 0 after each report.
	 */
	int sendErrorLogCount = 0;

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_about_app, container, false);


		aboutAppName = (TextView) view.findViewById(R.id.aboutAppName);
		aboutVerTitle = (TextView) view.findViewById(R.id.aboutVerTitle);
		aboutVer = (TextView) view.findViewById(R.id.aboutVer);
		aboutNeedHelp = (TextView) view.findViewById(R.id.aboutNeedHelp);
		aboutTitleInformation = (TextView) view.findViewById(R.id.aboutTitleInformation);
		aboutRateApp = (TextView) view.findViewById(R.id.aboutRateApp);
		aboutCopyright = (TextView) view.findViewById(R.id.aboutCopyright);
		tvAboutBonus = (TextView) view.findViewById(R.id.tvAboutBonus);

		Typeface fonts;
		// The font is loaded from assets again on every call to onCreateView.
		fonts = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondRegular.ttf");

		aboutAppName.setTypeface(fonts);
		aboutVerTitle.setTypeface(fonts);
		aboutVer.setTypeface(fonts);
		aboutNeedHelp.setTypeface(fonts);
		aboutTitleInformation.setTypeface(fonts);
		aboutRateApp.setTypeface(fonts);
		aboutCopyright.setTypeface(fonts);
		tvAboutBonus.setTypeface(fonts);
		
		llBtnNeedHelp = (LinearLayout) view.findViewById(R.id.llBtnNeedHelp);
		llBtnNeedHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutNeedHelp.class);
				startActivity(intent);				
			}
		});
		llBtnInformation = (LinearLayout) view.findViewById(R.id.llBtnInformation);
		llBtnInformation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutInformation.class);
				startActivity(intent);
								
			}
		});
		llbtnBonus = (LinearLayout) view.findViewById(R.id.llbtnBonus);
		// Starts the same activity as the information row and differs from it only by the "id"
		// extra of 3.
		llbtnBonus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutInformation.class);
				intent.putExtra("id", 3);
				startActivity(intent);
				
				
			}
		});
		llbtnRateApp = (LinearLayout) view.findViewById(R.id.llbtnRateApp);
		llbtnRateApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands a store web address to whatever app handles ACTION_VIEW; the query names
				// the app package and asks for a Russian interface language.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri
						.parse("https://play.google.com/store/apps/details?id=calsatra.ipphone.sipua&hl=ru"));
				
				startActivity(intent);
			}
		});
		
		ImageView ivIpPhoneLogo = (ImageView) view.findViewById(R.id.ivIpPhoneLogo);
		ivIpPhoneLogo.setOnClickListener(new View.OnClickListener() {
			
			// Every seventh tap on the logo sends an error report
			@Override
			public void onClick(View v) {
				// Trace: taps one to six raise the count from 0 to 6; the seventh finds 6, sends
				// the report and resets the count, so the next report takes seven more taps.
				if(sendErrorLogCount == 6) {
					ACRA.getErrorReporter().handleException(null);
					sendErrorLogCount = 0;
				}else {
					sendErrorLogCount++;
				}
			}
		});


		return view;
	}
}
