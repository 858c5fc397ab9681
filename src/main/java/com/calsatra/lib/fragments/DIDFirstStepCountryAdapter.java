/*
 * Binds a list of CountryInfo to spinner rows, both the closed spinner and its drop-down, through
 * one shared row builder that DIDListCountriesAdapter also calls. Item ids come from each
 * country's own id and are declared stable, so a selection can be read back by id rather than by
 * position.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;

import java.util.List;

/**
 * Countries with virtual numbers, for the country spinner. The item id is the country id, which
 * the prefix request sends as "country_id".
 */
public class DIDFirstStepCountryAdapter extends ArrayAdapter<CountryInfo> {

	public DIDFirstStepCountryAdapter(Context context, List<CountryInfo> countries) {
		// Resource id 0 is passed because the base class never inflates anything here: both view
		// methods build their rows through countryRow.
		super(context, 0, countries);
	}

	@Override
	public long getItemId(int position) {
		// The id is the country's getID value, not its position, so it stays the same when the
		// list order changes.
		return getItem(position).getID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return countryRow(convertView, parent, getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return countryRow(convertView, parent, getItem(position));
	}

	/** A country_selector_item row: flag, name and "+code". */
	static View countryRow(View convertView, ViewGroup parent, CountryInfo country) {
		View v = convertView;
		// A recycled row already holds the flag, name and code views, so inflation only happens
		// when nothing is passed in; attachToRoot is false because the list adds the row itself.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_selector_item, parent, false);
		}
		((ImageView) v.findViewById(R.id.countryFlag)).setImageResource(country.getFlagResourceID());
		((TextView) v.findViewById(R.id.countryName)).setText(country.getName());
		// A code of "7" is shown as "+7", while "+44" is shown unchanged.
		String code = country.getPhoneCode();
		((TextView) v.findViewById(R.id.countryCode)).setText(code.startsWith("+") ? code : "+" + code);
		return v;
	}
}
