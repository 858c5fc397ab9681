package com.calsatra.ipphone.detailactivity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

/**
 * Settings screen that only sets the title and applies the condensed font to its heading.
 */
public class SettingsTheme extends ActionBarActivity {

	TextView tvTitleInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_theme);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		
		
		getSupportActionBar().setTitle(getResources().getString(R.string.theme));
		
		tvTitleInfo = (TextView) findViewById(R.id.tvTitleInfo);
		tvTitleInfo.setTypeface(typeface);
	}

}
