/*
 * Lists a contact's phone numbers, one row each, with an icon for the number's type. The number
 * and type lists are parallel: the row at a position reads both, and the type is stored as a
 * numeric string. The number list, passed to the superclass, sets the row count.
 */
package com.calsatra.ipphone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class MyAdapterDetailContact extends ArrayAdapter<String> {
	private final ArrayList<String> arrayNumber;
	private final ArrayList<String> arrayType;
	private final Context context;
	
	Resources res;
	public MyAdapterDetailContact(Context context,ArrayList<String> arrayNumber, ArrayList<String> arrayType) {
		super(context, R.layout.item_lv_detail_contact, arrayNumber);
		this.context = context;
		this.arrayType = arrayType;
		this.arrayNumber = arrayNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call instead of reusing convertView, and the font is
		// loaded from assets for each row.
		View rowView = inflater.inflate(R.layout.item_lv_detail_contact, parent, false);
		
		res = getContext().getResources();
		
		ImageView ivTypeCallDetail = (ImageView) rowView.findViewById(R.id.ivTypeCallDetail);
		TextView tvNumber = (TextView) rowView.findViewById(R.id.tvDetailContactNumner);
		
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "RobotoCondRegular.ttf"); 
		tvNumber.setTypeface(myTypeface);
		
		tvNumber.setText(arrayNumber.get(position));
		// parseInt throws NumberFormatException on a non-numeric type string. The home, mobile and
		// work codes from ContactsContract get their own icons; any other type sets no image here.
		int type = Integer.parseInt(arrayType.get(position));
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			ivTypeCallDetail.setImageDrawable(context.getResources().getDrawable(R.drawable.type_home));
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			ivTypeCallDetail.setImageDrawable(context.getResources().getDrawable(R.drawable.type_mobile));
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			ivTypeCallDetail.setImageDrawable(context.getResources().getDrawable(R.drawable.type_work));
			break;
		}
		return rowView;
	}
}
