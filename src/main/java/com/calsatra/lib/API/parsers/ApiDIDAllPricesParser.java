package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Data: the List of {@link CountryPrices}, one per "item" ("country_id" and "prices", whose
 * "item"s hold a price per currency: "connection", "license" (the monthly fee), "currency",
 * "currency_code"); DIDAllPricesHandler looks the countries up.
 */
public class ApiDIDAllPricesParser extends ApiXMLparser {
	
	public static class CountryPrices {
		public int countryID;
		public final List<CountryDIDPrice.Price> prices = new ArrayList<CountryDIDPrice.Price>();
	}
	
	private List<CountryPrices> mPrices = new ArrayList<CountryPrices>();
	
	@Override
	protected void doParse(Element rootElement) {
		for (Element itemElement : ApiDIDCountryPricesParser.outerItems(rootElement)) {
			CountryPrices countryPrices = new CountryPrices();
			try {
				// An item without a readable "country_id" is skipped together with its prices.
				countryPrices.countryID = getIntValue(itemElement, "country_id");
			} catch(Exception exc) {
				continue;
			}
			
			// Prices are kept in document order.
			for (Element priceElement : ApiDIDCountryPricesParser.priceItems(itemElement)) {
				countryPrices.prices.add(new CountryDIDPrice.Price(getStringValue(priceElement, "connection"),
						getStringValue(priceElement, "license"),
						getStringValue(priceElement, "currency"),
						getStringValue(priceElement, "currency_code")));
			}
			// A country whose "prices" holds no items is still added, with an empty list.
			mPrices.add(countryPrices);
		}
	}
	
	@Override
	public Object getData() {
		return mPrices;
	}
	
}
