package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;

/**
 * Data: the Integer "status" of a sent message; missing gives -1 (unknown).
 */
public class ApiSMSStatusParser extends ApiXMLparser {
	
	/**
	 * Stays -1 until doParse runs, and becomes -1 again if "status" is missing.
	 */
	private Integer mStatus = Integer.valueOf(-1);
	
	@Override
	protected void doParse(Element rootElement) {
		mStatus = Integer.valueOf(getIntValue(rootElement, "status", -1));
	}
	
	@Override
	public Object getData() {
		return mStatus;
	}
	
}
