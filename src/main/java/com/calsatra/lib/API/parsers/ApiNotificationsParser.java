/*
 * Reads a notification's title and message from the response root into one CalsatraNotification.
 * Missing tags give null strings. getData stays null when the response code was not a success,
 * because doParse is then skipped.
 */
package com.calsatra.lib.API.parsers;

import com.calsatra.lib.common.CalsatraNotification;

import org.w3c.dom.Element;

public class ApiNotificationsParser extends ApiXMLparser {
	
	private CalsatraNotification mNotification;
	
	@Override
	public void doParse(Element rootElement) {
		try {
			String subject = getStringValue(rootElement, "title");
			String message = getStringValue(rootElement, "message");
			mNotification = new CalsatraNotification(subject, message);
		} catch (Exception exc) {}
	}

	@Override
	public Object getData() {
		return mNotification;
	}
	
}
