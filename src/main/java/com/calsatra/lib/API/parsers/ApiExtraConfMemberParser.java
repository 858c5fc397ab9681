/*
 * Reads one extra-conference-member price from the response root: the price, the freetime tag as
 * the members step, and the currency code. If a number fails to parse, the exception is swallowed
 * and getData returns null.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Billing.ExtraConfMemberPrice;

import org.w3c.dom.Element;

public class ApiExtraConfMemberParser extends ApiXMLparser {
	
	private ExtraConfMemberPrice mPrice = null;
	
	@Override
	public void doParse(Element rootElement) {
		try {
			float price = getFloatValue(rootElement, "price");
			int membersStep = getIntValue(rootElement, "freetime");
			String currencyCode = getStringValue(rootElement, "currency");
			
			mPrice = new ExtraConfMemberPrice(price, membersStep, currencyCode);
		} catch (Exception exc) {}
	}

	@Override
	public Object getData() {
		return mPrice;
	}
	
}
