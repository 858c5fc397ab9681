/*
 * Lists CountryDIDPrice entries in rows that look the same as the country spinner's, by passing
 * each entry's CountryInfo to DIDFirstStepCountryAdapter.countryRow.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.List;

/**
 * Countries that offer virtual numbers, one row each, in the order given.
 */
public class DIDListCountriesAdapter extends ArrayAdapter<CountryDIDPrice> {

	public DIDListCountriesAdapter(Context context, List<CountryDIDPrice> prices) {
		// Resource 0 is passed because countryRow builds every row.
		super(context, 0, prices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return DIDFirstStepCountryAdapter.countryRow(convertView, parent, getItem(position).getCountryInfo());
	}
}
