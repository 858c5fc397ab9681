package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

/**
 * Data: the "uid" of the ordered callback, which the terminate request sends back.
 */
public class ApiCallbackParser extends ApiXMLparser {
	
	private String mUid;
	
	@Override
	protected void doParse(Element rootElement) {
		// getData returns null until this has run.
		mUid = getStringValue(rootElement, "uid");
	}
	
	@Override
	public Object getData() {
		return mUid;
	}
	
}
