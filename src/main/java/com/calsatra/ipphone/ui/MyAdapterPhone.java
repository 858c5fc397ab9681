package com.calsatra.ipphone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.ipphone.sip.Contact;

import calsatra.ipphone.sipua.R;

import java.util.List;

/*
 * Своя версия адаптера для шаблона item_lv_phone айтема для
 * основной вкладки списка телефонной книги
 */
public class MyAdapterPhone extends ArrayAdapter<Contact> {
	/**
	 * Adapter for the main phone book tab, one item_lv_phone row per contact.
	 */
	private final Context context;
	private List<Contact> mContacts;
	int resId;
	Resources res;
	
	public MyAdapterPhone(Context context, int intRes, List<Contact> contacts) {
		//Вызываем конструктор суперкласса, который принимает те же параметры, что и наш конструктор.
		super(context, intRes, contacts);
		
		// Эти переменные будут использоваться в дальнеейшем
		this.context = context;
		mContacts = contacts;
		resId = intRes;
		res = context.getResources();
	}
	
	/**
	 * resId from the constructor is not used here; the row layout is always item_lv_phone.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 2. Get rowView from inflater
		
		View rowView = inflater.inflate(R.layout.item_lv_phone, parent, false);

		// 3. Get icon & title views from the rowView
		if (mContacts.size() > position ){ // Проверка на то, что позиция есть в списке
			Contact contact = mContacts.get(position);
			ImageView photoContact = (ImageView) rowView.findViewById(R.id.photoContact);
			TextView tvName = (TextView) rowView.findViewById(R.id.Name);
			
			Typeface typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),"RobotoCondRegular.ttf");
			tvName.setTypeface(typeface);
						
			// A contact without a name is shown as the unknown label in parentheses.
			if (contact.getName() == null){
					tvName.setText("(" + res.getString(R.string.unknown) + ")"); // Имя контакта
			} else {	
					tvName.setText(contact.getName()); // Имя контакта
			}
			
			// With no contact photo, the layout's default image stays.
			if(contact.getImageContact() != null){
				photoContact.setImageBitmap(contact.getImageContact());
			}
		}
		
		return rowView;
	}
}
