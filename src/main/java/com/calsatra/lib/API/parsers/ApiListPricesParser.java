/*
 * Reads the per-country price list into CountryPrice objects, one per "item" element, in document
 * order. No item is skipped: whatever getStringValue returns for a field is passed straight to the
 * constructor.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Billing.CountryPrice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of CountryPrice, one per "item" ("country", "prefix", "country_code",
 * "price_formatted", "price_mobile_formatted"; a missing mobile price stays null).
 */
public class ApiListPricesParser extends ApiXMLparser {
	
	private List<CountryPrice> mPrices = new ArrayList<CountryPrice>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			String name = getStringValue(itemElement, "country");
			String prefix = getStringValue(itemElement, "prefix");
			// The country code becomes the CountryPrice alpha, where null turns into an empty
			// string. This lets findPrice in CountryPriceApiProvider compare it without a null
			// check.
			String alpha = getStringValue(itemElement, "country_code");
			String priceLand = getStringValue(itemElement, "price_formatted");
			String priceMobile = getStringValue(itemElement, "price_mobile_formatted");
			
			// The prefix comes before the code here, matching the constructor's (name, prefix,
			// alpha, ...) parameter order.
			mPrices.add(new CountryPrice(name, prefix, alpha, priceLand, priceMobile));
		}
	}
	
	@Override
	public Object getData() {
		return mPrices;
	}
	
}
