package com.calsatra.lib.common;

/**
 * A notice from the server (ads.php): a title, which may be absent, and a message.
 */
public class CalsatraNotification {

	private final String mTitle;
	private final String mMessage;

	public CalsatraNotification(String title, String message) {
		mTitle = title;
		mMessage = message;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	/** True when there is neither a title nor a message to show. */
	public boolean isEmpty() {
		// Both parts must be null or empty; a title alone still makes the notice non-empty.
		return (mTitle == null || mTitle.length() == 0) && (mMessage == null || mMessage.length() == 0);
	}
}
