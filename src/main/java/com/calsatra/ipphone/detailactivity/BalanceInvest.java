/*
 * Investment program screen. It sets the title, applies one condensed Roboto typeface to four text
 * views, and makes the "how" view open the partnership page through AuthGoToSite. AuthGoToSite
 * adds session parameters to that page when the user is logged in.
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

public class BalanceInvest extends ActionBarActivity{
	Resources res;
	TextView tvInvestMinSum,tvInvestHow,tvInvestProgramm,tvInvestProgrammInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.investments);
		res = getResources();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(res.getString(R.string.invest_programm));
		// initViews must run after setContentView, because findViewById looks up views in the
		// inflated investments layout.
		initViews();
	}
	
	private void initViews(){
		// The typeface is loaded from assets on each onCreate and shared by all four views.
		Typeface roboto = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		tvInvestHow = (TextView)findViewById(R.id.tvInvestHow);
		tvInvestProgramm = (TextView)findViewById(R.id.tvInvestProgramm);
		tvInvestProgrammInfo = (TextView)findViewById(R.id.tvInvestProgrammInfo);
		tvInvestMinSum = (TextView)findViewById(R.id.tvInvestMinSum);
		
		tvInvestHow.setTypeface(roboto);
		tvInvestProgramm.setTypeface(roboto);
		tvInvestProgrammInfo.setTypeface(roboto);
		tvInvestMinSum.setTypeface(roboto);
		
		tvInvestHow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This address is passed as the "url" extra and replaces AuthGoToSite's default
				// address.
				String URL = "http://www.telapp.example/index/partnership_invest";				
				Intent browserIntent = new Intent(BalanceInvest.this,AuthGoToSite.class);
				browserIntent.putExtra("url", URL);
				startActivity(browserIntent);	
			}
		});
	}

}
