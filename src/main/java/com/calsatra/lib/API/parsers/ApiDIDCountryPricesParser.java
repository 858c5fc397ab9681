/*
 * Reads a country's virtual-number prices. doParse takes each top-level "item" from outerItems,
 * collects the price entries that priceItems finds inside it, and builds one PrefixDIDPrice per
 * item in document order. The two helpers only select elements; every value is read through
 * getStringValue.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data: the List of PrefixDIDPrice of one country, one per "item" ("phone_prefix", "city_name",
 * "city_prefix" and "prices", whose "item"s hold a price per currency: "connection", "license",
 * "currency", "currency_code").
 */
public class ApiDIDCountryPricesParser extends ApiXMLparser {
	
	private List<PrefixDIDPrice> mPrices = new ArrayList<PrefixDIDPrice>();
	
	@Override
	protected void doParse(Element rootElement) {
		// Only outer items are walked here, because getElementsByTagName("item") would also return
		// the price items nested under "prices".
		for (Element itemElement : outerItems(rootElement)) {
			List<PrefixDIDPrice.Price> prices = new ArrayList<PrefixDIDPrice.Price>();
			for (Element priceElement : priceItems(itemElement)) {
				prices.add(new PrefixDIDPrice.Price(getStringValue(priceElement, "connection"),
						getStringValue(priceElement, "license"),
						getStringValue(priceElement, "currency"),
						getStringValue(priceElement, "currency_code")));
			}
			
			mPrices.add(new PrefixDIDPrice(getStringValue(itemElement, "phone_prefix"),
					getStringValue(itemElement, "city_name"),
					getStringValue(itemElement, "city_prefix"), prices));
		}
	}
	
	/** The "item" elements that are not inside another "item". */
	static List<Element> outerItems(Element rootElement) {
		List<Element> ret = new ArrayList<Element>();
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			boolean nested = false;
			// Walks the ancestors up to, but not including, the root, and any "item" ancestor
			// marks the node as nested. For root > item > prices > item, the inner item meets the
			// outer one on the way up and is left out.
			for (Node parent = itemsNodes.item(i).getParentNode(); parent != null && parent != rootElement; parent = parent.getParentNode()) {
				if ("item".equals(parent.getNodeName())) nested = true;
			}
			if (!nested) ret.add((Element) itemsNodes.item(i));
		}
		return ret;
	}
	
	/** The "item" elements of the item's "prices". */
	static List<Element> priceItems(Element itemElement) {
		List<Element> ret = new ArrayList<Element>();
		NodeList pricesNodes = itemElement.getElementsByTagName("prices");
		// Only the first "prices" under the item is used. An item without one gets an empty price
		// list.
		if (pricesNodes.getLength() > 0) {
			NodeList priceNodes = ((Element) pricesNodes.item(0)).getElementsByTagName("item");
			for (int i = 0; i < priceNodes.getLength(); i++) {
				ret.add((Element) priceNodes.item(i));
			}
		}
		return ret;
	}
	
	@Override
	public Object getData() {
		return mPrices;
	}
	
}
