package com.calsatra.lib.API.parsers;

import com.calsatra.lib.common.Passport;

import org.w3c.dom.Element;

/**
 * Data: the Passport, read from the fields the update request sends ("first_name", "middle_name",
 * "last_name", "document_num", "who_issued", "when_issued", "page_one_id", "page_two_id").
 */
public class ApiPassportParser extends ApiXMLparser {
	
	private Passport mPassport;
	
	@Override
	protected void doParse(Element rootElement) {
		// The constructor takes last name before middle name, so these calls do not follow the
		// field list order.
		mPassport = new Passport(getStringValue(rootElement, "first_name"),
				getStringValue(rootElement, "last_name"),
				getStringValue(rootElement, "middle_name"),
				getStringValue(rootElement, "document_num"),
				getStringValue(rootElement, "who_issued"),
				getStringValue(rootElement, "when_issued"),
				getStringValue(rootElement, "page_one_id"),
				getStringValue(rootElement, "page_two_id"));
	}
	
	@Override
	public Object getData() {
		return mPassport;
	}
	
}
