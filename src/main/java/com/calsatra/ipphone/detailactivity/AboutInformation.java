/*
 * Shows one of two panels of the about_information layout, chosen by the launching intent. If the
 * intent carries extras and its id is 3, the screen shows the bonus text and a link to the app's
 * store listing. If it carries no extras, the screen shows the main info block, and its site link
 * opens AuthGoToSite.
 */
package com.calsatra.ipphone.detailactivity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

public class AboutInformation extends ActionBarActivity{
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	TextView tvAboutSite,tvAboutBonusInfo,tvRateAppFromBonus;
	LinearLayout llMainAboutInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_information);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The typeface is loaded once and applied to whichever views the chosen branch shows.
		Typeface font = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		// Any extras at all select this branch. Extras with no id (read as 0) or an id other than
		// 3 set no title, show no views and attach no listeners.
		if(getIntent().getExtras()!=null){
			int id = getIntent().getIntExtra("id",0);
			if(id==3){
				getSupportActionBar().setTitle(R.string.get_bonus);
				tvAboutBonusInfo = (TextView)findViewById(R.id.tvAboutBonusInfo);
				tvAboutBonusInfo.setTypeface(font);
				tvRateAppFromBonus = (TextView)findViewById(R.id.tvRateAppFromBonus);
				tvRateAppFromBonus.setTypeface(font);
				tvAboutBonusInfo.setVisibility(View.VISIBLE);
				tvRateAppFromBonus.setVisibility(View.VISIBLE);
				tvRateAppFromBonus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The store link opens directly in a viewer app, with no login step.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=calsatra.ipphone.sipua&hl=ru"));					 
						startActivity(i);	
					}
				});
			}
			
		}else{
			getSupportActionBar().setTitle(R.string.information);
			llMainAboutInfo = (LinearLayout)findViewById(R.id.llMainAboutInfo);
			llMainAboutInfo.setVisibility(View.VISIBLE);			
			tvAboutSite = (TextView)findViewById(R.id.tvAboutSite);
			tvAboutSite.setTypeface(font);
			tvAboutSite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// AuthGoToSite reads this "url" extra in place of its own default address, and
					// appends session parameters when the user is logged in.
					Intent i = new Intent(AboutInformation.this,AuthGoToSite.class);
					i.putExtra("url", "https://www.telapp.example");
					startActivity(i);
				}
			});
		}
	}
}
