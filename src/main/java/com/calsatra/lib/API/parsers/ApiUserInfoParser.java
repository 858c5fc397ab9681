/*
 * Builds a UserInfo from a user info reply. The scalar fields are read from the root. The numbers
 * of the first "phones" element are then filtered by the permitted types passed as extras and
 * added without duplicates. The result is stored only after every step has succeeded.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: {@link UserInfo} from user.php: "username", "sip_number", "account", "balance",
 * "critbalance", "crcy", "tplan_id", "tplan", "country_id" (asked for by geo=1) and the profile
 * numbers, the "item"s of "phones" with "number" and "type". The extras are the permitted phone
 * types: numbers of other types are left out.
 */
public class ApiUserInfoParser extends ApiXMLparser {
	
	public static class UserInfo {
		public String username;
		public String sip;
		public String account;
		public double balance;
		public double criticalBalance;
		public String currency;
		public long tariffPlanID;
		public String tariffPlan;
		public int countryID;
		public final List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
	}
	
	private UserInfo mUserInfo;
	
	@Override
	protected void doParse(Element rootElement) {
		UserInfo userInfo = new UserInfo();
		userInfo.username = getStringValue(rootElement, "username");
		userInfo.sip = getStringValue(rootElement, "sip_number");
		userInfo.account = getStringValue(rootElement, "account");
		// The float from getFloatValue is widened to double, so both balances carry only float
		// precision.
		userInfo.balance = getFloatValue(rootElement, "balance");
		userInfo.criticalBalance = getFloatValue(rootElement, "critbalance");
		userInfo.currency = getStringValue(rootElement, "crcy");
		userInfo.tariffPlanID = getLongValue(rootElement, "tplan_id");
		userInfo.tariffPlan = getStringValue(rootElement, "tplan");
		userInfo.countryID = getIntValue(rootElement, "country_id");
		
		// _extras comes from the base parser. When it is null, every phone type is kept.
		@SuppressWarnings("unchecked")
		Collection<Integer> permittedTypes = (Collection<Integer>) _extras;
		NodeList phonesNodes = rootElement.getElementsByTagName("phones");
		// With no "phones" element, the empty phonesNodes list is reused, so the loop runs zero
		// times.
		NodeList phoneNodes = phonesNodes.getLength() == 0 ? phonesNodes
				: ((Element) phonesNodes.item(0)).getElementsByTagName("item");
		for (int i = 0; i < phoneNodes.getLength(); i++) {
			Element phoneElement = (Element) phoneNodes.item(i);
			String number = getStringValue(phoneElement, "number");
			if (number == null || number.length() == 0) continue;
			try {
				int type = getIntValue(phoneElement, "type");
				// The int is boxed to Integer for contains. A type that fails to read skips the
				// number rather than keeping it.
				if (permittedTypes != null && !permittedTypes.contains(type)) continue;
			} catch(Exception exc) {
				continue;
			}
			PhoneNumber phoneNumber = new PhoneNumber(number);
			// Duplicates are found through PhoneNumber's equals, and the first occurrence keeps
			// its position.
			if (!userInfo.numbers.contains(phoneNumber)) userInfo.numbers.add(phoneNumber);
		}
		// Assigned last, so if any getter above throws, mUserInfo keeps its former value.
		mUserInfo = userInfo;
	}
	
	@Override
	public Object getData() {
		return mUserInfo;
	}
	
}
