package com.calsatra.lib.API.parsers;

import com.calsatra.lib.User.CalsatraUser;

import org.w3c.dom.Element;

/**
 * Data: the web session of the billing page, "hash" and "pass_key".
 */
public class ApiSessionParser extends ApiXMLparser {
	
	/**
	 * Null until a reply has been parsed. After that, both fields come from the root element.
	 */
	private CalsatraUser.Session mSession;
	
	@Override
	protected void doParse(Element rootElement) {
		mSession = new CalsatraUser.Session(getStringValue(rootElement, "hash"),
				getStringValue(rootElement, "pass_key"));
	}
	
	@Override
	public Object getData() {
		return mSession;
	}
	
}
