/*
 * Reads the id of a single conference from the response root; a missing or empty id becomes 0.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

public class ApiConferenceParser extends ApiXMLparser {

	private Long mId;
	
	@Override
	public void doParse(Element rootElement) {
		
		mId = getLongValue(rootElement, "id");
		
	}

	@Override
	public Object getData() {
		return mId;
	}
	
}
