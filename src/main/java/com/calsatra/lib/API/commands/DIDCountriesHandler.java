package com.calsatra.lib.API.commands;

import android.content.Context;

import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the country ids received into countries before they reach onList.
 */
public abstract class DIDCountriesHandler extends ApiSimpleListResultHandler<CountryInfo> {
	
	private Context mContext;
	
	public DIDCountriesHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		@SuppressWarnings("unchecked")
		List<Integer> countryIDs = (List<Integer>) data;
		List<CountryInfo> countries = new ArrayList<CountryInfo>();
		for (Integer countryID : countryIDs) {
			CountryInfo country = CountriesInfo.getCountryWithID(mContext, countryID.intValue());
			// ids unknown here come back as the default country and are left out
			if (country != CountriesInfo.getDefault()) countries.add(country);
		}
		// The list may be empty when none of the ids is known.
		super.onSuccess(apiID, countries);
	}
	
}
