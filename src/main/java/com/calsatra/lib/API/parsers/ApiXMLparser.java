/*
 * Base for API response parsers. parse reads the code and desc elements and calls the subclass
 * hook doParse only when the code is 0 or 200. Subclasses override doParse to fill their own
 * fields and getData to return them. The static helpers read the text of the first element with a
 * given tag and convert it to a string, long, int or float, using a default for missing or empty
 * text. parse must run before getErrorCode, getErrorDesc or isSuccessfull give meaningful results.
 */
package com.calsatra.lib.API.parsers;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiXMLparser {
	
	private int _code;
	private String _desc;
	
	protected Object _extras = null;
	
	public final void parse(Element rootElement) {
		// A missing code or desc element, or one without a child node, throws NullPointerException
		// here. A non-numeric code throws NumberFormatException.
		_code = Integer.parseInt(rootElement.getElementsByTagName("code").item(0).getFirstChild().getNodeValue());
		_desc = rootElement.getElementsByTagName("desc").item(0).getFirstChild().getNodeValue();
		
		// On a failure code, subclass fields stay at their initial values, so getData returns
		// whatever doParse would have replaced.
		if (this.isSuccessfull()) doParse(rootElement);
	}
	
	public void setExtras(Object extras) {
		_extras = extras;
	}
	
	public final boolean isSuccessfull() {
		return _code == 0 || _code == 200;
	}
	
	public final int getErrorCode() {
		return _code;
	}
	
	public final String getErrorDesc() {
		return _desc;
	}
	
	protected void doParse(Element rootElement) {}
	
	public Object getData() {return null;}
	
	protected static String getStringValue(Element rootElement, String name) {
		NodeList valueNodes = null;
		try {
			// Only the first matching element anywhere below rootElement counts. A missing tag
			// makes item(0) null, and the resulting exception is reported as a null value.
			valueNodes = rootElement.getElementsByTagName(name).item(0).getChildNodes();
		} catch (Exception exc) {
			return null;
		}
		
		boolean smthFound = false;
		String value = "";
		
		StringBuilder stringBuilder = new StringBuilder();
		// Appends every child node's value, so text split across several text nodes comes back
		// whole; children "ab" and "cd" give "abcd".
		for (int j = 0; j < valueNodes.getLength(); j++) {
			try {
				stringBuilder.append(valueNodes.item(j).getNodeValue());
				smthFound = true;
			} catch (Exception exc) {
				
			}
		}
		value = stringBuilder.toString();
		
		// An element with no child nodes leaves smthFound false, so the result is null rather than
		// an empty string.
		if (smthFound) return value;
		else return null;
	}
	
	protected static long getLongValue(Element rootElement, String name) {
		return getLongValue(rootElement, name, 0);
	}
	
	protected static long getLongValue(Element rootElement, String name, long defValue) {
		String valueStr = getStringValue(rootElement, name);
		long retValue = defValue;
		// Null or empty text falls back to defValue; other non-numeric text throws
		// NumberFormatException to the caller. Example: 42 as the tag's text gives 42, while an
		// empty tag gives 0 through the two-argument overload.
		if (valueStr != null && valueStr.length() != 0) {
			retValue = Long.parseLong(valueStr);
		}
		return retValue;
	}
	
	protected static int getIntValue(Element rootElement, String name) {
		return getIntValue(rootElement, name, 0);
	}
	
	protected static int getIntValue(Element rootElement, String name, int defValue) {
		String valueStr = getStringValue(rootElement, name);
		int retValue = defValue;
		// Same rule as the long version; text beyond the int range also throws
		// NumberFormatException.
		if (valueStr != null && valueStr.length() != 0) {
			retValue = Integer.parseInt(valueStr);
		}
		return retValue;
	}
	
	protected static float getFloatValue(Element rootElement, String name) {
		return getFloatValue(rootElement, name, 0);
	}
	
	protected static float getFloatValue(Element rootElement, String name, float defValue) {
		String valueStr = getStringValue(rootElement, name);
		float retValue = defValue;
		// Same default rule; Float.parseFloat accepts text such as "1.5" or "1e3".
		if (valueStr != null && valueStr.length() != 0) {
			retValue = Float.parseFloat(valueStr);
		}
		return retValue;
	}
}
