/*
 * Lists friends stored in the local "friends" table and opens CardFriends for the tapped entry.
 * The list is read once, synchronously on the UI thread, when the view is created, and only if
 * IpPhonePreferences reports the user as authorized. The same list backs both the adapter and the
 * click handler, so a row's position indexes directly into it.
 */
package com.calsatra.ipphone.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calsatra.ipphone.detailactivity.CardFriends;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.ui.Friend;
import com.calsatra.ipphone.ui.MyAdapterFriends;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

/*
 * FragmentFriends - is the fragment that is responsible 
 * on check friends from a database
 */
public class FragmentFriends extends Fragment {
	// setting up the access to the settings
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	ListView listView;
	MyAdapterFriends adapterFriends;
	/**
	 * Shared by the adapter and the click listener; replacing it without updating the adapter
	 * would make positions point to the wrong friend.
	 */
	List<Friend> listFriends;
	SQLiteDatabase sdb;
	// setting up access to the database
	DatabaseHelper dbHelper;

	/*
	 * Getting the createView object in which the loaded data and linked to the
	 * interface elements for further work
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_layout_friends, container, false);

		listView = (ListView) view.findViewById(android.R.id.list);
		dbHelper = DatabaseHelper.getInstance(getActivity());

		// Loaded once per view creation, so rows added to the table later appear only after the
		// view is recreated.
		listFriends = getListFriends();

		adapterFriends = new MyAdapterFriends(getActivity(),
				R.layout.item_lv_friend, listFriends);

		listView.setAdapter(adapterFriends);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(FragmentFriends.this.getActivity(),
						CardFriends.class);
				// CardFriends receives the profile_id of the tapped row under the extra
				// "id_contact".
				intent.putExtra("id_contact", listFriends.get(position).getId());
				startActivity(intent);
			}
		});
		return view;
	}

	// called the database and get all your friends are added to the list
	private List<Friend> getListFriends() {
		// When the user is not authorized the database is not queried and the empty list produces
		// an empty screen.
		List<Friend> searchFriend = new ArrayList<Friend>();
		if (ipPref.isAuth(getActivity())) {
			sdb = dbHelper.getReadableDatabase();
			// Reads every column of every row, with no filter or ordering.
			Cursor cursor = sdb.query("friends", null,
					null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor
							.getColumnIndex("first_name"))
							+ " "
							+ cursor.getString(cursor
									.getColumnIndex("last_name"));
					// When both name columns are empty strings, the joined name is a single space
					// and display_name is used instead. A first name "Ann" with an empty last name
					// keeps "Ann ".
					if (name.equals("") || name.equals(" ")) {
						searchFriend
								.add(new Friend(
										cursor.getString(cursor
												.getColumnIndex("profile_id")),
										cursor.getString(cursor
												.getColumnIndex("display_name"))));
					} else {
						searchFriend.add(new Friend(cursor.getString(cursor
								.getColumnIndex("profile_id")),
								name));
					}
				} while (cursor.moveToNext());
			}
			// The cursor is closed once all rows have been copied into Friend objects.
			cursor.close();
		}
		return searchFriend;
	}
}
