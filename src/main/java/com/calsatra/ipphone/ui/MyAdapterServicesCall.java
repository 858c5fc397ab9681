/*
 * Lists service numbers; each row shows the number text and a country flag picked from its
 * dialing-code string, with flag and number kept as parallel lists read at the same position.
 */
package com.calsatra.ipphone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

/*
 * Своя версия адаптера для шаблона item_services_call айтема
 * списка сервисных номеров
 */
public class MyAdapterServicesCall extends ArrayAdapter<String> {
	private final Activity activity;
	/**
	 * flag backs the adapter, so its size sets the row count; number must hold at least as many
	 * entries.
	 */
	private final ArrayList<String> flag;
	private final ArrayList<String> number;
	Resources res;

	public MyAdapterServicesCall(Activity activity, ArrayList<String> flag, ArrayList<String> number) {
		super(activity, R.layout.item_services_call, flag);

		this.activity = activity;
		this.flag = flag;
		this.number = number;
		res = activity.getResources();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.item_services_call, parent, false);

		TextView tvServicesNumber = (TextView) rowView
				.findViewById(R.id.tvServicesNumber);
		tvServicesNumber.setText(number.get(position));
		
		// The typeface is created from the activity's assets again for each row.
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(),"RobotoCondRegular.ttf");
		tvServicesNumber.setTypeface(typeface);

		
		ImageView ivServFlag = (ImageView) rowView
				.findViewById(R.id.ivServFlag); // Страна код номера

		// Only "+7" and "+1" map to flag drawables, matched exactly, so "7" without the plus or
		// any other code leaves the flag view's background as inflated.
		if (flag.get(position).equals("+7")) {
			ivServFlag.setBackgroundResource(R.drawable.flag_ru);
		} else if (flag.get(position).equals("+1")) {
			ivServFlag.setBackgroundResource(R.drawable.flag_us);
		}
			
		return rowView;
	}
}
