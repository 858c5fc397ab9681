/*
 * Turns a DID forwarding response into one DIDForwardingSettings object. did elements contain
 * group elements, which contain number elements. Each level is read from the innermost outward
 * into DIDForwardingNumber, then DIDForwardingGroup, then the settings. There is no try/catch
 * here, so non-numeric text in an integer tag ends the whole parse with an exception. getData
 * returns null when the response has no did element.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.dids.DIDForwardingGroup;
import com.calsatra.lib.dids.DIDForwardingNumber;
import com.calsatra.lib.dids.DIDForwardingSettings;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiDIDForwardingSettingsParser extends ApiXMLparser {
	
	private DIDForwardingSettings mSettings;
	
	@Override
	public void doParse(Element rootElement) {
		
		NodeList didNodes = rootElement.getElementsByTagName("did");
		
		for (int i = 0; i < didNodes.getLength(); i++) {
			
			Element didRootElement = (Element) didNodes.item(i);
			
			// getElementsByTagName searches all descendants, not just direct children, so a
			// matching tag at any depth below this did is collected.
			NodeList groupNodes = didRootElement.getElementsByTagName("group");
			
			// Only the settings of the last DID are kept
			
			List<DIDForwardingGroup> groups = new ArrayList<DIDForwardingGroup>();
			
			for (int j = 0; j < groupNodes.getLength(); j++) {
				
				Element groupRootElement = (Element) groupNodes.item(j);
				
				String groupID = getStringValue(groupRootElement, "group_id");
				
				// Missing integer tags read as 0 and missing text tags as null, through the
				// base-class helpers.
				int groupType = getIntValue(groupRootElement, "group_type");
				
				String dtmf = getStringValue(groupRootElement, "dtfm");
				
				String melody = getStringValue(groupRootElement, "melody");
				
				NodeList numberNodes = groupRootElement.getElementsByTagName("number");
				
				List<DIDForwardingNumber> numbers = new ArrayList<DIDForwardingNumber>();
				
				for (int k = 0; k < numberNodes.getLength(); k++) {
					
					Element numberRootElement = (Element) numberNodes.item(k);
					
					String callNumberID = getStringValue(numberRootElement, "call_number_id");
					
					String callNumber = getStringValue(numberRootElement, "call_number");
					
					// A number element lacking any of these tags still yields a
					// DIDForwardingNumber, with 0 or null in those fields.
					int isActive = getIntValue(numberRootElement, "is_active");
					int dayType = getIntValue(numberRootElement, "day_type");
					String validFrom = getStringValue(numberRootElement, "valid_from");
					String validUntil = getStringValue(numberRootElement, "valid_until");
					String startAt = getStringValue(numberRootElement, "start_at");
					String stopAt = getStringValue(numberRootElement, "stop_at");
					
					int priority = getIntValue(numberRootElement, "priority");
					
					int waitAnswer = getIntValue(numberRootElement, "wait_answer_sec");
					
					int maxLines =  getIntValue(numberRootElement, "max_lines");
					int isDID = getIntValue(numberRootElement, "is_did");
					
					DIDForwardingNumber number = new DIDForwardingNumber(callNumberID, callNumber,
							isActive, dayType, validFrom, validUntil, startAt, stopAt, priority, waitAnswer,
							maxLines, isDID);
					
					numbers.add(number);
				}
				
				DIDForwardingGroup group = new DIDForwardingGroup(groupID,
						groupType, dtmf, melody, numbers);
				
				groups.add(group);
			}
			
			// A did with no group elements still replaces mSettings, here with an empty group
			// list.
			mSettings = new DIDForwardingSettings(groups);
		}
	}

	@Override
	public Object getData() {
		return mSettings;
	}

}
