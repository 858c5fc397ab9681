/*
 * Shows favourite contacts as a two-column grid. Each row pairs the contacts at the same position
 * in a left list and a right list, and the left list sets the row count. A contact carrying the
 * "ser10_addFav" id is drawn as an add cell that opens a picker of all contacts. Tapping a contact
 * opens its detail screen or calls its only number, and a long press offers to remove it.
 * Additions and removals write to the tablefavcontacts table and then ask the fragment to reload
 * through selectFavoritesContact.
 */
package com.calsatra.ipphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.fragments.FragmentPhoneFavorites;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterFavorites extends ArrayAdapter<Contact> {

	NumberSettings numberSet = NumberSettings.getInstance();
	
	DatabaseHelper dbHelper;
	SQLiteDatabase sdb;
	private List<Contact> leftContacts;
	private List<Contact> rightContacts;
	private final Context context;
	FragmentPhoneFavorites fragment;
	Resources res;
	 private final Activity activity;

	public MyAdapterFavorites(Activity activity, FragmentPhoneFavorites fragment, List<Contact> leftContacts, List<Contact> rightContacts) {
		// rightContacts is read at the same position for every row whose left cell is a contact,
		// so it needs an entry there.
		super(activity.getApplicationContext(), R.layout.fragment_layout_phone_favorites, leftContacts);
		this.activity = activity;
		
		this.context = activity.getApplicationContext();
		this.fragment = fragment;
		this.leftContacts = leftContacts;
		this.rightContacts = rightContacts;

		res = context.getResources();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.fragment_layout_phone_favorites, parent, false);

		// Loaded from assets on every getView call and applied to the names and the add-cell
		// titles.
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "roboto.ttf"); 
		TextView tvLeftName =(TextView) rowView.findViewById(R.id.leftName);
		ImageView ivLeftImg = (ImageView) rowView.findViewById(R.id.leftImg);
		LinearLayout llLeftContact = (LinearLayout) rowView.findViewById(R.id.llLeftContact);

		TextView tvRightName =(TextView) rowView.findViewById(R.id.rightName);
		ImageView ivRightImg = (ImageView) rowView.findViewById(R.id.rightImg);
		LinearLayout llRightContact = (LinearLayout) rowView.findViewById(R.id.llRightContact);
		LinearLayout llAddContact = (LinearLayout) rowView.findViewById(R.id.llRightAddContact); // add contact
		LinearLayout llAddContactleft = (LinearLayout) rowView.findViewById(R.id.llLeftAddContact); // add contact
		// Both add cells open the same picker, whichever side the add cell appears on.
		llAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact();
			}
		});

		llAddContactleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact();
			}
		});
		// When the left cell is a contact, the right entry is checked the same way. When the left
		// cell is the add marker, both contact cells are hidden and the left add cell is shown,
		// and the right entry is not read for display.
		if (leftContacts.get(position).getId() != "ser10_addFav") {
			tvLeftName.setText(leftContacts.get(position).getName());
			tvLeftName.setTypeface(myTypeface);
			// The image is set only when the contact has one; otherwise the layout's default image
			// stays.
			if(leftContacts.get(position).getImageContact()!=null) 
				ivLeftImg.setImageBitmap(leftContacts.get(position).getImageContact());

			if (rightContacts.get(position).getId() != "ser10_addFav") {
				tvRightName.setText(rightContacts.get(position).getName());
				tvRightName.setTypeface(myTypeface);
				if(rightContacts.get(position).getImageContact()!=null)
					ivRightImg.setImageBitmap(rightContacts.get(position).getImageContact());

			} else{
				LinearLayout llRightAddContact = (LinearLayout) rowView.findViewById(R.id.llRightAddContact);
				llRightAddContact.setVisibility(View.VISIBLE);
				llRightContact.setVisibility(View.GONE);
				TextView tvRightTitleAddFavorites = (TextView) rowView.findViewById(R.id.tvRightTitleAddFavorites);
				tvRightTitleAddFavorites.setTypeface(myTypeface);
			}

		} else {
			LinearLayout llContact = (LinearLayout) rowView.findViewById(R.id.llLeftContact);
			LinearLayout llLeftAddContact = (LinearLayout) rowView.findViewById(R.id.llLeftAddContact);

			TextView tvTitleAddFavorites = (TextView) rowView.findViewById(R.id.tvTitleAddFavorites);
			tvTitleAddFavorites.setTypeface(myTypeface);

			llLeftAddContact.setVisibility(View.VISIBLE);
			llRightContact.setVisibility(View.GONE);
			llContact.setVisibility(View.GONE);
		}


		// position is final and captured, so each cell's click and long press act on the contact
		// drawn in it.
		llLeftContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				detailContact(leftContacts.get(position));
			}

		});

		llRightContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailContact(rightContacts.get(position));
			}
		});

		llLeftContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openContextMenu(leftContacts.get(position));
				return true;
			}
		});

		llRightContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openContextMenu(rightContacts.get(position));
				return true;
			}
		});

		return rowView;
	}

	/**
	 * Builds a list dialog with a single item. Choosing index 0 deletes every row with this
	 * contact's id from tablefavcontacts and reloads the fragment.
	 */
	protected void openContextMenu(final Contact contact) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		ArrayAdapter<String> listContextMenu = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, new String[] {"Удалить из избранного"});
		adb.setAdapter(listContextMenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The helper and the writable database are fetched again on each action and
					// kept in the shared fields.
					dbHelper = DatabaseHelper.getInstance(context);
					sdb = dbHelper.getWritableDatabase();

					sdb.delete("tablefavcontacts", "idContact=?", new String[]{contact.getId()});
					fragment.selectFavoritesContact();


					break;
				}

			}
		});
		adb.show();

	}

	/**
	 * Shows a progress dialog, then loads all contacts and builds their adapter on a background
	 * thread. When that finishes, it replaces the progress dialog with a picker of those contacts.
	 */
	protected void addContact() {
		new AsyncTask<Object, Object, Object>(){
			MyAdapterPhone adapter = null;
			ProgressDialog dialog;
			ArrayList<Contact> mContacts;
			
			@Override
			protected void onPostExecute(Object result) {
				dialog.cancel();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dbHelper = DatabaseHelper.getInstance(context);
						sdb = dbHelper.getWritableDatabase();
						// which is the picked row's index in mContacts, the same list the picker's
						// adapter shows.
						String idContact = mContacts.get(which).getId();

						Cursor cursor = sdb.query("tablefavcontacts", new String[]{"idContact"}, "idContact=?", new String[]{idContact}, null, null, null);
						int count = cursor.getCount();
						cursor.close();
						// Inserts only when no row for this id exists yet, so picking an existing
						// favourite adds no duplicate and skips the reload.
						if(count <= 0){
							ContentValues values = new ContentValues();
							values.put("idContact", idContact);
							sdb.insert("tablefavcontacts", null, values);
							
							fragment.selectFavoritesContact();
						}

					}
				});

				builder.setTitle("Добавить в избранное");
				builder.show();
				
				super.onPostExecute(result);
			}
			
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the dialog already exists when
				// onPostExecute cancels it.
				dialog = new ProgressDialog(activity);
	    	    dialog.setMessage(context.getResources().getString(R.string.wait));
	    	    dialog.show();
				super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				
				// mContacts and adapter are fields of the task. They are written here and read in
				// onPostExecute, which runs after this step returns.
				mContacts = ContactList.get(context).getContacts();
				adapter = new MyAdapterPhone(getContext(), R.layout.item_lv_phone, mContacts);
				
				return msg;
			}
		}.execute(null, null, null);
		
	}

	protected void detailContact(Contact contact) {

		// More than one number opens ContactDetail with the contact id, exactly one number starts
		// an outgoing call to it, and no numbers does nothing.
		if (contact.getNumber().size() > 1) {
			Intent intent = new Intent(activity, ContactDetail.class);
			intent.putExtra("idContact", contact.getId());
			activity.startActivity(intent);
		} else if (contact.getNumber().size() == 1){
			new HostCall(activity).startCall( contact.getNumber().get(0), IpPhonePreferences.OUTGOING_CALL);
		} 
	} 
}
