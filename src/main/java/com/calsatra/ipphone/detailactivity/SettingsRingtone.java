package com.calsatra.ipphone.detailactivity;

import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

/**
 * Lets the user pick a ringtone from device audio files marked as music or ringtone.
 */
public class SettingsRingtone extends ActionBarActivity {

	ListView lvSettingRingtone;
	Ringtone ringtone = null;
	Uri ringtoneUri = null;
	String ringtonName;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_ringtone);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.ringtone));
		
		
		lvSettingRingtone = (ListView) findViewById(R.id.lvSettingRingtone);
		
		ArrayList<String> arrayAllMedia = new ArrayList<String>();
		final ArrayList<String> arrayIdMedia = new ArrayList<String>();
		final Cursor cursor;
		// Either flag qualifies a file, so plain music tracks are offered too.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 or "+ MediaStore.Audio.Media.IS_RINGTONE +" !=0";
		final String[] projection = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
		cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection, selection, null, null);
		arrayAllMedia.clear();
		// Names and file paths are collected in parallel, so position i in one list matches
		// position i in the other.
		while (cursor.moveToNext()) {
			arrayAllMedia.add(cursor.getString(1));
			arrayIdMedia.add(cursor.getString(0));
		}
		
		ArrayAdapter<String> adapterMedia = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arrayAllMedia){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reselects the row whose file path equals the stored setting as rows are drawn,
				// since nothing checks it before the list is shown.
				if(ipPref.getSettings(getApplicationContext(), "settings_rington", "").equals(arrayIdMedia.get(position))) 
			        {
			            lvSettingRingtone.setItemChecked(position, true);
			        }
			return super.getView(position, convertView, parent);
			}
		};
		
		lvSettingRingtone.setAdapter(adapterMedia);
		lvSettingRingtone.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvSettingRingtone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The stored value is the file path, not the display name.
				ipPref.setSettings(getApplicationContext(), "settings_rington", arrayIdMedia.get(position));
			}
		});
	}
	/**
	 * Looks up the display name for the stored path, falling back to the default ringtone when no
	 * file matches.
	 */
	private CharSequence getSettingRingtone() {
		final Cursor cursor;
		CharSequence setRingtone;
		String selection = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] { ipPref.getSettings(getApplicationContext(), "settings_rington", "") };
		final String[] projection = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
		cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			setRingtone=cursor.getString(1);
		} else {
			setRingtone=getDefaultRingtone();
		}
		return setRingtone;
	}
	private String getDefaultRingtone() {
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		ringtonName = ringtone.getTitle(getApplicationContext());
		// This stores a title where a path is otherwise kept, so a later path lookup will not find
		// it.
		ipPref.setSettings(getApplicationContext(), "settings_rington", ringtonName);
		return ringtonName;
	}

}
