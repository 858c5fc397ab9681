package com.calsatra.lib.API.parsers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of Integer country ids ("country_id" elements) with virtual numbers on sale;
 * DIDCountriesHandler turns them into countries.
 */
public class ApiDIDCountriesParser extends ApiXMLparser {
	
	private List<Integer> mCountryIDs = new ArrayList<Integer>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList idNodes = rootElement.getElementsByTagName("country_id");
		for (int i = 0; i < idNodes.getLength(); i++) {
			// A "country_id" whose text is not an integer is skipped, and the rest of the list is
			// still read.
			try {
				mCountryIDs.add(Integer.valueOf(idNodes.item(i).getTextContent().trim()));
			} catch(Exception exc) {}
		}
	}
	
	@Override
	public Object getData() {
		return mCountryIDs;
	}
	
}
