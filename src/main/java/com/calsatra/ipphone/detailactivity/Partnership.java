/*
 * Shows a partnership page whose three text views use a condensed typeface loaded from the app
 * assets, with the action bar title taken from string resources. Tapping the "how" text starts the
 * AuthGoToSite activity and passes it a fixed page address under the "url" extra.
 */
package com.calsatra.ipphone.detailactivity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

public class Partnership extends ActionBarActivity {
	
	TextView tvPartnerHow, tvPartnerProgramm, tvPartnerProgrammInfo;
	Resources res;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partnership);
        
        // Kept in a field; used here only to look up the action bar title.
        res = getResources();
        
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(res.getString(R.string.partnership_prog));
        
        initViews();
    }

	private void initViews() {
		// Loaded once and shared by all three text views.
		Typeface typeface = Typeface.createFromAsset(getAssets(),"RobotoCondRegular.ttf");
		tvPartnerHow = (TextView) findViewById(R.id.tvPartnerHow);
		tvPartnerProgramm = (TextView) findViewById(R.id.tvPartnerProgramm);
		tvPartnerProgrammInfo = (TextView) findViewById(R.id.tvPartnerProgrammInfo);
		
		tvPartnerHow.setTypeface(typeface);
		tvPartnerProgramm.setTypeface(typeface);
		tvPartnerProgrammInfo.setTypeface(typeface);
		
		tvPartnerHow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String URL = "http://www.voip-provider.example/index/partnership_info";
				// Passes the fixed address under the key "url" to AuthGoToSite rather than to a
				// system browser.
				Intent browserIntent = new Intent(Partnership.this, AuthGoToSite.class);
				browserIntent.putExtra("url", URL);
				startActivity(browserIntent);
			}
		});
	}
}
