/*
 * Reads the access, SMS and voice numbers of the response into one AccessNumbers, which getData
 * returns.
 */
package com.calsatra.lib.API.parsers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data: {@link AccessNumbers}, the "number" elements inside "access", "sms" and "voice".
 */
public class ApiAccNumsParser extends ApiXMLparser {
	
	public static class AccessNumbers {
		public final List<String> access = new ArrayList<String>();
		public final List<String> sms = new ArrayList<String>();
		public final List<String> voice = new ArrayList<String>();
	}
	
	/**
	 * One result object per parser, filled by doParse.
	 */
	private AccessNumbers mNumbers = new AccessNumbers();
	
	@Override
	protected void doParse(Element rootElement) {
		readNumbers(rootElement, "access", mNumbers.access);
		readNumbers(rootElement, "sms", mNumbers.sms);
		readNumbers(rootElement, "voice", mNumbers.voice);
	}
	
	private static void readNumbers(Element rootElement, String groupName, List<String> numbers) {
		// getElementsByTagName searches all descendants, so every group of that name at any depth
		// adds to the same list, and empty numbers are skipped:
		// <sms><number>5</number><number/></sms> gives sms = ["5"].
		NodeList groupNodes = rootElement.getElementsByTagName(groupName);
		for (int i = 0; i < groupNodes.getLength(); i++) {
			NodeList numberNodes = ((Element) groupNodes.item(i)).getElementsByTagName("number");
			for (int j = 0; j < numberNodes.getLength(); j++) {
				String number = numberNodes.item(j).getTextContent();
				if (number != null && number.length() > 0) numbers.add(number);
			}
		}
	}
	
	@Override
	public Object getData() {
		return mNumbers;
	}
	
}
