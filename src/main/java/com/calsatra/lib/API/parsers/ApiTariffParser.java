/*
 * Reads per-destination tariffs. Every "item" becomes a TariffDetails in details, valid or not,
 * and the valid prices that parse as floats are summed into the summary.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Dialogs.TariffDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: {@link Tariffs}, one TariffDetails per "item" ("phone", "place", "price", "currency") and
 * their summary: the sum of the valid prices, in the currency of the first valid one.
 */
public class ApiTariffParser extends ApiXMLparser {
	
	public static class Tariffs {
		public final List<TariffDetails> details = new ArrayList<TariffDetails>();
		public TariffDetails summary;
	}
	
	private Tariffs mTariffs = new Tariffs();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		float total = 0;
		String currency = null;
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			TariffDetails details = new TariffDetails(getStringValue(itemElement, "phone"),
					getStringValue(itemElement, "place"),
					getStringValue(itemElement, "price"),
					getStringValue(itemElement, "currency"));
			mTariffs.details.add(details);
			if (details.isValid()) {
				try {
					total += Float.parseFloat(details.getPrice());
					// This is set after parseFloat, so the currency comes from the first valid
					// item whose price parsed.
					if (currency == null) currency = details.getCurrency();
				} catch(Exception exc) {}
			}
		}
		// Locale.US keeps the dot as the decimal separator: prices "0.5" and "1.25" give
		// "1.750000". With no valid items the summary is "0.000000" with an empty currency, and
		// its phone and place are null.
		mTariffs.summary = new TariffDetails(null, null, String.format(Locale.US, "%f", total),
				currency == null ? "" : currency);
	}
	
	@Override
	public Object getData() {
		return mTariffs;
	}
	
}
