/*
 * Fills a tariff list with one row per country, taken from three parallel lists that must share
 * indexes: country names, dialling codes and country codes. Each row shows the country code, the
 * name with a "(+code)" suffix in a font loaded from the app assets, and a flag drawable looked up
 * by name.
 */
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

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class MyAdapterTariffs extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> country;
	private final ArrayList<String> code;
	private final ArrayList<String> countryCode;

	public MyAdapterTariffs(Context context, ArrayList<String> country,
			ArrayList<String> code, ArrayList<String> countryCode) {
		// The country list backs the adapter, so its size sets the row count, and code and
		// countryCode need an entry at every one of its positions or get(position) throws.
		super(context, R.layout.item_lv_tariffs, country);
		this.context = context;
		this.country = country;
		this.code = code;
		this.countryCode = countryCode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row = inflater.inflate(R.layout.item_lv_tariffs, parent, false);
		TextView tvCodeCountry = null;
		tvCodeCountry = (TextView) row.findViewById(R.id.tvCodeCountry);
		tvCodeCountry.setText(countryCode.get(position));

		TextView tvCountry = null;
		tvCountry = (TextView) row.findViewById(R.id.Country);
		ImageView ivCountry = null;
		ivCountry = (ImageView) row.findViewById(R.id.ivCountry);

		Typeface tr = Typeface.createFromAsset(context.getApplicationContext()
				.getAssets(), "RobotoCondRegular.ttf");

		tvCountry.setTypeface(tr);
		tvCountry.setText(country.get(position) + " (+" + code.get(position)
				+ ")");
		Resources res = getContext().getResources();
		// getIdentifier returns 0 when no drawable named "flag_" plus the country code exists,
		// which switches the row to the flag_def image below.
		int countryPhoto = res.getIdentifier("flag_" + countryCode.get(position), "drawable",
				getContext().getPackageName());
		if (countryPhoto==0)
			countryPhoto = res.getIdentifier("flag_def", "drawable",
					getContext().getPackageName());
		ivCountry.setImageDrawable(res.getDrawable(countryPhoto));

		return row;
	}
}
