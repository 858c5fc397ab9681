package com.calsatra.lib.API.commands;

import android.content.Context;

import com.calsatra.lib.API.parsers.ApiDIDAllPricesParser;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the country of each received price list before the prices reach onList.
 */
public abstract class DIDAllPricesHandler extends ApiSimpleListResultHandler<CountryDIDPrice> {
	
	private Context mContext;
	
	public DIDAllPricesHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		@SuppressWarnings("unchecked")
		List<ApiDIDAllPricesParser.CountryPrices> received = (List<ApiDIDAllPricesParser.CountryPrices>) data;
		List<CountryDIDPrice> prices = new ArrayList<CountryDIDPrice>();
		for (ApiDIDAllPricesParser.CountryPrices countryPrices : received) {
			CountryInfo country = CountriesInfo.getCountryWithID(mContext, countryPrices.countryID);
			// ids unknown here come back as the default country and are left out
			if (country != CountriesInfo.getDefault()) {
				prices.add(new CountryDIDPrice(country, countryPrices.prices));
			}
		}
		// The list may be empty when none of the ids is known; received order is kept.
		super.onSuccess(apiID, prices);
	}
	
}
