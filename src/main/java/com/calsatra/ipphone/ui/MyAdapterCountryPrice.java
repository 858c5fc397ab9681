/*
 * Binds CountryPrice items to rows that show a name, a mobile price and a landline price, using
 * the row layout passed to the constructor. Rows are recycled, and each view's tag holds a
 * ViewHolder so the three text views are looked up only once.
 */
package com.calsatra.ipphone.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.CountryPrice;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class MyAdapterCountryPrice extends ArrayAdapter<CountryPrice> {

	View view;
	/**
	 * A separate list filled once in the constructor, and getView reads from it. Later changes to
	 * the caller's list or to the adapter's own list do not reach it.
	 */
	private ArrayList<CountryPrice> arrayCountryPrice = new ArrayList<CountryPrice>();
	private final Context context;
	private int resId;
	static private class ViewHolder {
		TextView tariffTitle;
		TextView tariffPriceMobile;
		TextView tariffPriceLandline;
	}

	public MyAdapterCountryPrice(Context context, int resource, ArrayList<CountryPrice> objects) {

		super(context, resource, objects);
		this.context = context;
		this.resId = resource;
		arrayCountryPrice.addAll(objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View mConvertView = convertView;
		ViewHolder holder;
		// A null convertView means there is no recycled row. Inflate one and look up the three
		// text views once; otherwise reuse the holder stored in the tag.
		if (mConvertView == null) {
			mConvertView = LayoutInflater.from(context).inflate(resId, parent, false);
			holder = new ViewHolder();
			holder.tariffTitle = (TextView) mConvertView.findViewById(R.id.tvTariffTitle);
			holder.tariffPriceMobile = (TextView) mConvertView.findViewById(R.id.tvTariffMobile);
			holder.tariffPriceLandline = (TextView) mConvertView.findViewById(R.id.tvTariffLandline);
			mConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) mConvertView.getTag();
		}
		
		holder.tariffTitle.setText(arrayCountryPrice.get(position).getName());
		holder.tariffPriceMobile.setText(arrayCountryPrice.get(position).getPriceMobile());
		holder.tariffPriceLandline.setText(arrayCountryPrice.get(position) .getPriceLandline());

		return mConvertView;
	}

}
