/*
 * Builds a list of conference members from every item element under the response root, reading
 * number, name and master. An item whose fields fail to parse is skipped silently. So getData may
 * return fewer members than there were items, or an empty list.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.conference.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiConferenceMembersParser extends ApiXMLparser {
	
private List<ConferenceMember> mMembers = new ArrayList<ConferenceMember>();
	
	@Override
	protected void doParse(Element rootElement) {
		NodeList itemsNodes = rootElement.getElementsByTagName("item");
		for (int i = 0; i < itemsNodes.getLength(); i++) {
			Element itemElement = (Element) itemsNodes.item(i);
			ConferenceMember member = null;
			try {
				String number = getStringValue(itemElement, "number");
				String name = getStringValue(itemElement, "name");
				// A missing master tag yields 0; a non-numeric one throws, and the item is
				// dropped.
				int master = getIntValue(itemElement, "master");
				
				member = new ConferenceMember(number, name, master);
			} catch(Exception exc) {}
			
			if (member != null) mMembers.add(member);
		}
	}

	@Override
	public Object getData() {
		return mMembers;
	}

}
