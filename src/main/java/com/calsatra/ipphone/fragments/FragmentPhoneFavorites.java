/*
 * Shows favourite contacts in two columns. selectFavoritesContact reads contact ids from the
 * "tablefavcontacts" table, looks each one up in ContactList and deals the contacts it finds
 * alternately into leftList and rightList, the lists the adapter was built on. It then appends an
 * "add favourite" entry. On a first start, when "ipPhoneFirstStart" is "0", two ids are inserted
 * and the flag is set to "1". Both onCreateView and onResume rebuild the columns.
 */
package com.calsatra.ipphone.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.ui.MyAdapterFavorites;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentPhoneFavorites extends Fragment{
	
	public FragmentPhoneFavorites(){
	}

	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	public static final String ITEM_NAME = "itemName";
	
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	
	View view;


	ListView listView;

	ArrayAdapter<Contact> adapter;

	Context context;
		
	DatabaseHelper dbHelper;
	SQLiteDatabase sdb;

	/**
	 * Shared with the adapter and refilled in place by selectFavoritesContact, so they must not be
	 * reassigned.
	 */
	List<Contact> leftList = new ArrayList<Contact>();
	List<Contact> rightList = new ArrayList<Contact>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         view = inflater.inflate(R.layout.fragment_layout_phone_testfav, container, false);
                  
         context = getActivity().getApplicationContext();

        listView = (ListView) view.findViewById(R.id.lvFavorites);

        dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        // sdb is only opened here, so selectFavoritesContact works only after onCreateView has
        // run.
        sdb = dbHelper.getWritableDatabase();



        adapter = new MyAdapterFavorites(getActivity(), this, leftList, rightList);

        listView.setAdapter(adapter);

         // The seeding happens before the first selectFavoritesContact call, so the two default
         // favourites appear right away.
         if(ipPref.getSettings(getActivity(), "ipPhoneFirstStart", "0").equals("0")){
			   ContentValues values = new ContentValues();
			   values.put("idContact", "ser105");
			   sdb.insert("tablefavcontacts", null, values);
			   values.clear();
			   values.put("idContact", "ser100000");
			   sdb.insert("tablefavcontacts", null, values);
			   ipPref.setSettings(getActivity(), "ipPhoneFirstStart", "1");
		 }

        selectFavoritesContact();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int arg2, long arg3) {
            }
        });
        return view;
    }

    public void selectFavoritesContact(){
    	leftList.clear();
    	rightList.clear();

    	Cursor cursorFav = sdb.query("tablefavcontacts", new String[]{"idContact"}, null,
				null, null, null, null);

    	boolean left = true;

		 if (cursorFav.moveToFirst()){
			 do {
				 String idContact = cursorFav.getString(cursorFav.getColumnIndex("idContact"));

				 // Ids with no matching contact are skipped without switching sides. For example,
				 // ids A, (missing), B, C give left A, C and right B.
				 Contact contact = ContactList.get(getActivity()).getContact(idContact);

				 if(left && contact != null){
					 leftList.add(contact);
					 left = false;
				 } else if(!left && contact != null) {
					 rightList.add(contact);
					 left = true;
				 }

			 } while (cursorFav.moveToNext());
		 }
		 cursorFav.close();

		ArrayList<String> num = new ArrayList<String>();
		ArrayList<String> type = new ArrayList<String>();

		num.add("");
		type.add("");

		// The "ser10_addFav" entry goes into the shorter column, or into the left one when both
		// are equal. With 3 favourites (left 2, right 1) it goes right; with 2 (1 and 1) it goes
		// left. Its number and type lists each hold one empty string.
		if(leftList.size() > rightList.size())
			rightList.add(new Contact(context, "ser10_addFav", "", num, type, "", "", false));
		else
			leftList.add(new Contact(context, "ser10_addFav", "", num, type, "", "", false));

		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds both columns from the table whenever the screen returns, picking up any favourites
	 * changed elsewhere.
	 */
	public void onResume(){
		selectFavoritesContact();
		super.onResume();
	}
}
