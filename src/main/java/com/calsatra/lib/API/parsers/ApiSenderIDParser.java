/*
 * Collects the sender ids of the "senderid" elements, in document order, into a list that getData
 * returns.
 */
package com.calsatra.lib.API.parsers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of String sender ids, one per "senderid" element.
 */
public class ApiSenderIDParser extends ApiXMLparser {
	
	private List<String> mSenderIDs = new ArrayList<String>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList idNodes = rootElement.getElementsByTagName("senderid");
		for (int i = 0; i < idNodes.getLength(); i++) {
			String senderID = idNodes.item(i).getTextContent();
			// An element with empty text adds nothing. The text is not trimmed, so surrounding
			// whitespace stays part of the id.
			if (senderID != null && senderID.length() > 0) mSenderIDs.add(senderID);
		}
	}
	
	@Override
	public Object getData() {
		return mSenderIDs;
	}
	
}
