/*
 * Turns a list reply into DIDInfo objects, one per "item" element in document order. getData
 * returns the list field itself.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.DIDInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of DIDInfo, the user's virtual numbers, one per "item" ("number",
 * "country_name", "city_name", "paid_until").
 */
public class ApiDIDListDIDsParser extends ApiXMLparser {
	
	private List<DIDInfo> mDIDs = new ArrayList<DIDInfo>();
	
	@Override
	protected void doParse(Element rootElement) {
		// getElementsByTagName searches all descendants, so an "item" nested inside another would
		// also become a DIDInfo.
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			mDIDs.add(new DIDInfo(getStringValue(itemElement, "number"),
					getStringValue(itemElement, "country_name"),
					getStringValue(itemElement, "city_name"),
					getStringValue(itemElement, "paid_until")));
		}
	}
	
	@Override
	public Object getData() {
		return mDIDs;
	}
	
}
