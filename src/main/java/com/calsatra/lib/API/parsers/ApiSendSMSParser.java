package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

/**
 * Data: the "uid" of the sent message, which SMS status requests send back.
 */
public class ApiSendSMSParser extends ApiXMLparser {
	
	/**
	 * Null until a reply has been parsed.
	 */
	private String mUid;
	
	@Override
	protected void doParse(Element rootElement) {
		mUid = getStringValue(rootElement, "uid");
	}
	
	@Override
	public Object getData() {
		return mUid;
	}
	
}
