/*
 * Shows the statistics screen only to users whose stored auth_mode is not 0. A missing value
 * counts as 0, which sends the user to the login screen and finishes the host activity. Otherwise
 * the layout is inflated and a single button opens AuthGoToSite with a web address passed as an
 * extra. Any auth_mode other than 0, not only 1, reaches the statistics branch.
 */
package com.calsatra.ipphone.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calsatra.ipphone.detailactivity.AuthGoToSite;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

public class FragmentStat extends Fragment {
	
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	Context context;
	Resources res;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Stays null on the login path, so no view is returned in that case.
    	View rootView = null;
		// "context" is assigned only in the else branch below, so the host activity is asked here.
		if ( ipPref.getSettings(getActivity(), "auth_mode", 0) == 0 ){
			
			Intent loginIntent = new Intent(getActivity(), LoginWindow.class);
			startActivity(loginIntent);
			// Finishing the host activity keeps back navigation from returning to a screen with no
			// view.
			getActivity().finish();
		
		} else {
							
	        rootView = inflater.inflate(R.layout.fragment_layout_stat, container, false);
	        res = getResources();
	        
	        context = getActivity().getApplicationContext();
	        
	        LinearLayout llBtnGoToSiteStat = (LinearLayout) rootView.findViewById(R.id.llBtnGoToSiteStat);
	        llBtnGoToSiteStat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intentGoToSite = new Intent(getActivity(), AuthGoToSite.class);
		    		// The address travels under the extra key "url".
		    		intentGoToSite.putExtra("url", "https://account.example/main-menu/stats");
		    		startActivity(intentGoToSite);		
				}
			});
		}
        return rootView;
    }
}
