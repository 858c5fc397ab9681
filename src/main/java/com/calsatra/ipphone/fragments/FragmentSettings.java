/*
 * Builds the settings menu. It inflates the layout, applies a condensed font to its labels, shows
 * the current ringtone name and routes taps on five rows through one shared listener, which opens
 * a separate activity for each row. The ringtone name comes from the "settings_rington"
 * preference. That value is either "default" or a file path, which is looked up in MediaStore. If
 * the lookup finds nothing, the code falls back to the system default and resets the preference to
 * "default". showItemSettings runs on create and again on resume, so the label follows changes
 * made in other screens. Two dialog helpers write the chosen music path or the SIP/GSM index back
 * into the same preferences.
 */
package com.calsatra.ipphone.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.SettingsAon;
import com.calsatra.ipphone.detailactivity.SettingsMore;
import com.calsatra.ipphone.detailactivity.SettingsRingtone;
import com.calsatra.ipphone.detailactivity.SettingsSipOrGsm;
import com.calsatra.ipphone.detailactivity.SettingsTheme;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class FragmentSettings extends Fragment {
	
	/**
	 * Holds the application context set in onCreateView. The SIP/GSM dialog uses it to store the
	 * chosen mode.
	 */
	Context context;
	
	TextView tvSettingRingtone, tvSettingsringtoneTitle, tvTitleSipOrGsm, tvSettingsTheme, tvSettingsThemeTitle, tvsettingsAon, tvsettingsMore, tvTitleAON,
	tvTitleSipOrGsmInfo, tvTitleMore;
	
	LinearLayout llSettingRingtone, llSettingTheme, llSettingSipOrGsm, llSettingAON, llsettingsMore;
	
	/**
	 * Both fields are filled by getDefaultRingtone each time the system default is resolved.
	 */
	String ringtonName;
	Ringtone ringtone = null;
	Uri ringtoneUri = null;
	
	/**
	 * Shared preference store that every read and write in this fragment goes through.
	 */
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View rootView = inflater.inflate(
			R.layout.fragment_layout_settings, container, false);
		
		// The application context stays valid after the host activity is gone. That matters
		// because the dialog callbacks run later.
		context = getActivity().getApplicationContext();
		// get font
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondRegular.ttf");
		
		// Every id looked up here must exist in the inflated layout, because each view is
		// dereferenced straight away by setTypeface.
		tvSettingRingtone = (TextView) rootView.findViewById(R.id.tvSettingRingtone);
		tvSettingsringtoneTitle = (TextView) rootView.findViewById(R.id.tvSettingsringtoneTitle);
		tvTitleSipOrGsm = (TextView) rootView.findViewById(R.id.tvTitleSipOrGsm);
		tvTitleSipOrGsmInfo = (TextView) rootView.findViewById(R.id.tvTitleSipOrGsmInfo);
		tvSettingsThemeTitle = (TextView) rootView.findViewById(R.id.tvSettingsThemeTitle);
		tvSettingsTheme = (TextView) rootView.findViewById(R.id.tvSettingTheme);
		tvsettingsAon = (TextView) rootView.findViewById(R.id.tvsettingsAon);
		tvTitleAON = (TextView) rootView.findViewById(R.id.tvTitleAON);
		tvsettingsMore = (TextView) rootView.findViewById(R.id.tvsettingsMore);
		tvTitleMore = (TextView) rootView.findViewById(R.id.tvTitleMore);

		llSettingRingtone = (LinearLayout) rootView.findViewById(R.id.llSettingRingtone);
		llSettingSipOrGsm = (LinearLayout) rootView.findViewById(R.id.llSettingSipOrGsm);
		llSettingTheme = (LinearLayout) rootView.findViewById(R.id.llSettingTheme);
		llSettingAON = (LinearLayout) rootView.findViewById(R.id.llSettingAON);
		llsettingsMore = (LinearLayout) rootView.findViewById(R.id.llSettingMore);
		
		tvSettingRingtone.setTypeface(tf);
		tvSettingsringtoneTitle.setTypeface(tf);
		tvTitleSipOrGsm.setTypeface(tf);
		tvSettingsThemeTitle.setTypeface(tf);
		tvSettingsTheme.setTypeface(tf);
		tvTitleSipOrGsmInfo.setTypeface(tf);
		tvsettingsAon.setTypeface(tf);
		tvTitleAON.setTypeface(tf);
		tvsettingsMore.setTypeface(tf);
		tvTitleMore.setTypeface(tf);
		
		
		
		// Fills the ringtone label and attaches the row listeners before the view is returned.
		showItemSettings(); 	//set Settings Value
		

        return rootView;
    }
    
	
	@Override
	public void onResume() {
		// Runs again on return from SettingsRingtone, so the label shows whatever was chosen
		// there.
		showItemSettings();
		super.onResume();
	}
    
   
	/**
	 * The label reads as the localized "now" text, a space, then the ringtone name. Re-attaching
	 * the listeners on every call just replaces them with the same instance.
	 */
	private void showItemSettings(){
		
		tvSettingRingtone.setText(getResources().getString(R.string.now) + " " + getSettingRingtone());
		
		llSettingRingtone.setOnClickListener(listenerItemMenu);
		llSettingSipOrGsm.setOnClickListener(listenerItemMenu);
		llSettingTheme.setOnClickListener(listenerItemMenu);
		llSettingAON.setOnClickListener(listenerItemMenu);
		llsettingsMore.setOnClickListener(listenerItemMenu);
		
	}
    
	private CharSequence getSettingRingtone(){
		
		CharSequence settingsRingtone;
		// A missing preference yields "default", so a fresh install takes the system-ringtone
		// branch without querying MediaStore.
		if ( ipPref.getSettings(getActivity(), "settings_rington", "default").equals("default") ){
			
			settingsRingtone = getDefaultRingtone();
			
		} else {

			// Matches exactly one audio row whose file path equals the stored preference.
			String selection = MediaStore.Audio.Media.DATA+"=?";
			String[] selectionArgs = { ipPref.getSettings(getActivity(), "settings_rington", "") };
	        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
	
	        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
			
			// Index 1 is DISPLAY_NAME because of the projection order. No matching row, for
			// example a deleted or unindexed file, leads to the fallback.
			if (cursor.moveToFirst()){
				settingsRingtone = cursor.getString(1);
			} else {
				
				// The fallback also rewrites the preference to "default" inside
				// getDefaultRingtone, so later calls skip the query.
				settingsRingtone = getDefaultRingtone();
			}
			cursor.close();
		}
		
		return settingsRingtone;
	}
	
	
	/**
	 * Resolves the system default ringtone URI, reads its title and stores "default" as a side
	 * effect. Example: a stored path missing from MediaStore ends with the default title shown and
	 * the preference reset.
	 */
	private String getDefaultRingtone(){
		
		ringtone = RingtoneManager.getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		ringtonName = ringtone.getTitle(getActivity());
		ipPref.setSettings(getActivity(), "settings_rington", "default");
		
		return ringtonName;
	}
	
	/**
	 * Lists music files (IS_MUSIC non-zero) in two parallel lists. Index i of names and index i of
	 * paths come from the same row, so the tapped position maps directly to its path.
	 */
	protected void selectMediaRingtone() {
		
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());

		ArrayList<String> arrayAllMedia = new ArrayList<String>();
		ArrayList<String> arrayPathMedia = new ArrayList<String>();
		
		String selection = MediaStore.Audio.Media.IS_MUSIC+" != 0";
        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };

        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
		
		arrayAllMedia.clear();
		
		// Starting before the first row, moveToNext visits every row. An empty result gives an
		// empty dialog list.
		while(cursor.moveToNext()){
				
			arrayAllMedia.add(cursor.getString(1));
			arrayPathMedia.add(cursor.getString(0));
		}
		cursor.close();
		
		ArrayAdapter<String> adapterMedia = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrayAllMedia);
		
		aBuilder.setAdapter(adapterMedia, new DialogInterface.OnClickListener() {
			
            @Override
            public void onClick(DialogInterface dialog, int item) {

            	// Stores the file path, which getSettingRingtone later matches against the DATA
            	// column.
            	ipPref.setSettings(getActivity(), "settings_rington", arrayPathMedia.get(item));

            	// Refreshes the label right away instead of waiting for onResume.
            	showItemSettings();
            }


		});
		
		aBuilder.show();
		
	}
	

    /**
     * One listener shared by all five rows, which chooses the target activity by the tapped view's
     * id.
     */
    View.OnClickListener listenerItemMenu = new View.OnClickListener() {

    	
	    @Override
	    public void onClick(View v) {
	    	switch (v.getId()) {
	    	
	    	case R.id.llSettingTheme:
		
	    		Intent intent = new Intent(getActivity(), SettingsTheme.class);
	    		startActivity(intent);
				
	    		break;
				
			case R.id.llSettingRingtone:
				
				Intent intentRingtone = new Intent(getActivity(), SettingsRingtone.class);
				startActivity(intentRingtone);
				
				break;
			
			case R.id.llSettingSipOrGsm:
				
				Intent intentSipOrGsm = new Intent(getActivity(), SettingsSipOrGsm.class);
				startActivity(intentSipOrGsm);
				
				break;
				
	    	case R.id.llSettingAON:
				
				Intent intentAon = new Intent(getActivity(), SettingsAon.class);
				startActivity(intentAon);
				
				break;
				
			case R.id.llSettingMore:
				
				Intent intentMore = new Intent(getActivity(), SettingsMore.class);
				startActivity(intentMore);
				
				break;
			
			// Any other view id does nothing.
			default:
				break;
			}
	    }
	    
	    // Shows a single-choice list whose checked row is the stored "SIP_OR_GSM" index. That
	    // index defaults to 0 when authorized and 2 otherwise. Example: an unauthorized user with
	    // nothing stored sees the third entry checked.
	    private void selectSipOrGsm() {
		
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// getView is overridden so that each row's check state reflects the stored index and
			// not the list's own selection.
			ArrayAdapter<String> adapterSipOrGsm = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.sip_gsm_or_auto)) {
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
			        if ( isAuth() )
		                view.setChecked(position == Integer.parseInt(ipPref.getSettings(getContext(), "SIP_OR_GSM", "0")));
			        else
			        	view.setChecked(position == Integer.parseInt(ipPref.getSettings(getContext(), "SIP_OR_GSM", "2")));
			        
			        
			        return view;
			    }
			};
			
			builder.setAdapter(adapterSipOrGsm, new DialogInterface.OnClickListener() {
					
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	// Only auth_mode 1 may save a choice. Any other user gets a message dialog
			        	// with an OK button and a button that opens the login screen.
			        	if (ipPref.getSettings(getActivity(), "auth_mode", 0) == 1) {
			        	
		            		// The list position is stored as a decimal string, for example
		            		// position 1 becomes "1", which getView parses back with
		            		// Integer.parseInt.
		            		ipPref.setSettings(context, "SIP_OR_GSM", which+"");
				        
			        	} else {
			        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.message_no_auth_only_gsm);
							
							builder.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										// Empty handler: pressing OK just dismisses the dialog.
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							
							builder.setNeutralButton(getString(R.string.authorization),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(getActivity(), LoginWindow.class);
											startActivity(intent);
										}
									});
							builder.show();
			        		
			        		
			        		
			        	}
			        }
			});
			builder.show();
		}
    };
    
    
    /**
     * Returns true only when auth_mode is stored as exactly 1. A missing value reads as 0, so it
     * counts as unauthorized, as does any other number.
     */
    public boolean isAuth(){
    	
    	if ( ipPref.getSettings(getActivity(), "auth_mode", 0) == 1)
				return true;
			
			else 
				return false;
    	
    }
}
