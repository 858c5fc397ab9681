/*
 * Builds the call records of a virtual number, one DIDStat per "item" in document order. An item
 * whose fields fail to read is dropped, and the remaining items are still kept.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.DIDStat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of DIDStat, one call per "item" ("date", "from", "to", "duration" in seconds,
 * "cost").
 */
public class ApiDIDStatsParser extends ApiXMLparser {
	
	private List<DIDStat> mStats = new ArrayList<DIDStat>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			// Starts as null so that any exception from the getters or the constructor, such as
			// one from getIntValue, leaves nothing to add.
			DIDStat stat = null;
			try {
				stat = new DIDStat(getStringValue(itemElement, "date"),
						getStringValue(itemElement, "from"),
						getStringValue(itemElement, "to"),
						getIntValue(itemElement, "duration"),
						getStringValue(itemElement, "cost"));
			} catch(Exception exc) {}
			
			if (stat != null) mStats.add(stat);
		}
	}
	
	@Override
	public Object getData() {
		return mStats;
	}
	
}
