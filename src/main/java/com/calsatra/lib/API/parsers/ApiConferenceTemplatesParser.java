/*
 * Builds a list of conference templates from the response's item elements. Each item becomes one
 * ConferenceTemplate with id, name, member count and schedule fields. An item that throws while
 * parsing, such as one with non-numeric text in a numeric tag, is skipped. getData then holds only
 * the items that parsed.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.conference.ConferenceTemplate;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiConferenceTemplatesParser extends ApiXMLparser {
	
	private List<ConferenceTemplate> mTemplates = new ArrayList<ConferenceTemplate>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			ConferenceTemplate template = null;
			try {
				long id = getLongValue(itemElement, "id");
				
				String name = getStringValue(itemElement, "name");
				
				// Missing numeric tags default to 0 instead of dropping the item, and missing text
				// tags give null.
				int membersCount = getIntValue(itemElement, "members_cnt");
				int scheduleState = getIntValue(itemElement, "schedule_state");
				String scheduleStr = getStringValue(itemElement, "schedule_str");
				 
				template = new ConferenceTemplate(id, name, membersCount, scheduleState, scheduleStr);
			} catch(Exception exc) {}
			
			if (template != null) mTemplates.add(template);
		}
	}

	@Override
	public Object getData() {
		return mTemplates;
	}

}
