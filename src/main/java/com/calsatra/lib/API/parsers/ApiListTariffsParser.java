package com.calsatra.lib.API.parsers;

import com.calsatra.lib.Billing.TariffPlan;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: the List of TariffPlan, one per "item" ("id", "tplan_name", "billing_incr"). The active
 * plan request (gettplan) gives a list of one.
 */
public class ApiListTariffsParser extends ApiXMLparser {
	
	private List<TariffPlan> mTariffPlans = new ArrayList<TariffPlan>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			TariffPlan tariffPlan = null;
			// If reading id, name or increment throws, that plan is left out and the other items
			// are still added.
			try {
				long id = getLongValue(itemElement, "id");
				String name = getStringValue(itemElement, "tplan_name");
				int billingIncr = getIntValue(itemElement, "billing_incr");
				
				tariffPlan = new TariffPlan(id, name, billingIncr);
			} catch(Exception exc) {}
			
			if (tariffPlan != null) mTariffPlans.add(tariffPlan);
		}
	}
	
	@Override
	public Object getData() {
		return mTariffPlans;
	}
	
}
