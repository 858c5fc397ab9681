/*
 * Diagnostic screen for push registration. It shows the stored registration token and the text
 * kept under the "TestGcm" preference, with one button that clears that text and one that reloads
 * it. The token label is set once at creation. The "TestGcm" text is re-read on creation, on
 * resume and after each button press, so it shows values stored while the screen was away.
 */
package com.calsatra.ipphone.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

public class FragmentTestGCM extends Fragment {
	
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	TextView tvProfileUsername, testGCMtv, testRegIDTV;
	ImageView imgProfile, btnEditName;
	Button testDelGCM, testUpdateGCM;
	
	LinearLayout llLogOut;
	
	Context context;
	Resources res;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        View rootView = inflater.inflate(R.layout.fragment_test_gcm, container, false);
        
        res = getResources();
        
        context = getActivity().getApplicationContext();
        
        testGCMtv = (TextView) rootView.findViewById(R.id.testGCMtv);
        testRegIDTV = (TextView) rootView.findViewById(R.id.testRegIDTV);
        testDelGCM = (Button) rootView.findViewById(R.id.testDelGCM);
        testUpdateGCM = (Button) rootView.findViewById(R.id.testUpdateGCM);
        
        // When no "registration_id" is stored, the escaped fallback text is shown after the prefix
        // instead. This label is not refreshed on resume.
        testRegIDTV.setText("device_token: "+ipPref.getSettings(context, "registration_id", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 ID"));
        
        testDelGCM.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clears the stored text, then re-reads it so the empty value appears immediately.
				ipPref.setSettings(context, "TestGcm", "");
				updateListGCM();
			}
		});
        
        testUpdateGCM.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updateListGCM();
			}
		});
        
        
        // Initial fill of the "TestGcm" text.
        updateListGCM();
        
        return rootView;
    }
    
    @Override
	public void onResume() {
    	
    	// Re-reads on resume so text stored while the fragment was paused appears.
    	updateListGCM();
    	
		super.onResume();
	}
    
    /**
     * Reads "TestGcm" through the application context, yielding an empty string when nothing is
     * stored.
     */
    private void updateListGCM(){
    	
    	testGCMtv.setText(ipPref.getSettings(context, "TestGcm", ""));
    	
    }
}
