/*
 * Shows one device contact, looked up by the "idContact" extra through ContactList, with its name,
 * avatar and a list of numbers and their types. Tapping a number strips its prefix and places an
 * outgoing call, refusing short numbers unless the contact is a service number. A star button
 * toggles membership in the local tablefavcontacts table, and an edit button opens the system
 * contacts app on this contact. The activity closes itself if the id is missing or no contact
 * matches.
 */
package com.calsatra.ipphone.detailactivity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.ui.MyAdapterDetailContact;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class ContactDetail extends ActionBarActivity {
	
Context context;
// Объекты, позволяющие указать стандарт локализации
Resources res;
// Контакт чей либо
Contact contact;
// id контакта
String idContact;
// хранилище имен и тегов телефонных номеров
ArrayList<String> arrayType = new ArrayList<String>();
ArrayList<String> arrayNumber = new ArrayList<String>();
// отображение имени контакта 
TextView tvDetailContactName;
// по нажатию на номер совершаем вызов
ListView lvDetailContactNum;
// имя контакта
String displayName;
// контекст для избранного
DatabaseHelper 	dbHelper;
SQLiteDatabase	sdb;
// изображение аватара контакта
ImageView ivDetailContactAvatar;
ImageView ivContactFavorite;
// кнопка редактирования контакта
ImageView ivEditContact;
// вызов
HostCall hostCall;
// настройки приложения
IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
// настройки
NumberSettings numberSet = NumberSettings.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
		hostCall = new HostCall(this);
		res = getResources();
		context = getApplicationContext();
		// инициализация контекста для избранного
		dbHelper = DatabaseHelper.getInstance(this.context);
		sdb = dbHelper.getWritableDatabase();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(res.getString(R.string.contacts));
		
		// считываем id контакта
		idContact = getIntent().getStringExtra("idContact");
		if (idContact == null){ finish(); return; }
		// инициализируем список с контактами устройства
		contact = ContactList.get(getApplicationContext()).getContact(idContact);
		// The id must be read before initViews, because initViews calls setFavoritesContact, which
		// queries by idContact.
		if (contact == null){ finish(); return; }		
		// подключение объектов
		initViews();		
		// The lists replace the empty ones created with the fields, and are handed to the adapter
		// in the same order as number and type.
		arrayNumber = contact.getNumber();
		arrayType = contact.getType();
		displayName = contact.getName();
		tvDetailContactName.setText(displayName);
		if (contact.getImageContact() != null){
			ivDetailContactAvatar.setImageBitmap(contact.getImageContact());
		}
		// экземпляр адаптера
		MyAdapterDetailContact adapter = new MyAdapterDetailContact(
				this.context, arrayNumber, arrayType);
		lvDetailContactNum.setAdapter(adapter);
	}
	
	private void initViews(){
		// The avatar view is looked up last here, but it is only used after initViews returns.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "RobotoCondRegular.ttf");
		tvDetailContactName = (TextView) findViewById(R.id.tvDetailContactName);
		tvDetailContactName.setTypeface(typeface);
		
		lvDetailContactNum = (ListView) findViewById(R.id.lvDetailContact);
		lvDetailContactNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View viewLv, int arg2, long arg3) {
				TextView number = (TextView) viewLv.findViewById(R.id.tvDetailContactNumner);
				String formatNumber = numberSet.clearPrefix(number.getText().toString());
				// Numbers shorter than 6 characters after prefix removal are refused, so "12345"
				// shows the min_number toast unless the contact is a service number.
				if (formatNumber.length() < 6 && contact.IsServiceNumber() == false){
					Toast toast = Toast.makeText(getApplicationContext(), 
							res.getString(R.string.min_number), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					hostCall.startCall(formatNumber, IpPhonePreferences.OUTGOING_CALL);
				}
			}
		});
		// обработчик избранного
		ivContactFavorite = (ImageView) findViewById(R.id.ivContactFavorite);
		// по умолчанию выставляем редактирование в пассив
		this.setFavoritesContact(false);
		// задаем обработчик нажатий
		ivContactFavorite.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View src) {
				// true turns the call into a toggle, while the earlier false call only paints the
				// current state.
				setFavoritesContact(true);
			}
		});
		// кнопка редактирования информации контакта
		ivEditContact = (ImageView) findViewById(R.id.ivEditContact);
		// обработчик редактирования контакта
		ivEditContact.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View src) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, 
						String.valueOf(idContact));
				i.setData(uri);
				// The activity is started from the application context, which requires a new task
				// flag.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		
		ivDetailContactAvatar = (ImageView) findViewById(R.id.ivDetailContactAvatar);
	}

	// обработчик избранного
	protected void setFavoritesContact(boolean isEdit){
		Cursor cursorFav;
		cursorFav = sdb.query("tablefavcontacts", null, "idContact=?", new String[]{idContact}, 
				null, null, null);
		
		// Any matching row counts as favorite, so the star reflects presence in tablefavcontacts,
		// not a stored flag.
		if (cursorFav.getCount() > 0){
			// в базе данных есть искомый объект
			if (isEdit){
				// Deletes every row for this id, which also removes duplicates.
				sdb.delete("tablefavcontacts", "idContact=?", new String[] {idContact});
				ivContactFavorite.setBackgroundResource(R.drawable.favorite_no);
			} else {
				ivContactFavorite.setBackgroundResource(R.drawable.favorite_yes);
			}
		} else {
			// в базе данных нет искомого объекта
			if (isEdit){
				ContentValues cv = new ContentValues();
				cv.put("idContact", this.idContact);
				// Inserted only when no row exists, so toggling does not create duplicates for
				// this id.
				sdb.insert("tablefavcontacts", null, cv);
				ivContactFavorite.setBackgroundResource(R.drawable.favorite_yes);
			} else {
				ivContactFavorite.setBackgroundResource(R.drawable.favorite_no);
			}
		}
		cursorFav.close();
	}
}
