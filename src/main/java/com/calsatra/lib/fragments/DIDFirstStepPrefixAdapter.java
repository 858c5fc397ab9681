/*
 * Shows each PrefixDIDPrice in the platform's simple spinner layouts, for both the closed spinner
 * and its drop-down, replacing whatever text the base adapter binds with "+prefix (city)".
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.List;

/**
 * City prefixes of a country, for the prefix spinner: "+prefix (city)".
 */
public class DIDFirstStepPrefixAdapter extends ArrayAdapter<PrefixDIDPrice> {

	public DIDFirstStepPrefixAdapter(Context context, List<PrefixDIDPrice> prefixes) {
		super(context, android.R.layout.simple_spinner_item, prefixes);
		// Without this, the drop-down would reuse the closed spinner's item layout.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView binds the item's default text first, and setLabel then overwrites it; the
		// cast in setLabel holds because the root of simple_spinner_item is a TextView.
		return setLabel(super.getView(position, convertView, parent), getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLabel(super.getDropDownView(position, convertView, parent), getItem(position));
	}

	private static View setLabel(View v, PrefixDIDPrice prefix) {
		// For example, a phone prefix "495" with city "Lyon" becomes "+495 (Lyon)", and "+495"
		// keeps its single plus sign.
		String code = prefix.getPhonePrefix();
		((TextView) v).setText((code.startsWith("+") ? code : "+" + code) + " (" + prefix.getCityName() + ")");
		return v;
	}
}
