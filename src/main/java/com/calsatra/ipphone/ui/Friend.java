package com.calsatra.ipphone.ui;

/**
 * A friend from the "friends" table: profile id and the name shown in the list.
 */
public class Friend {
	private final String id;
	private final String name;

	/**
	 * Both values are stored as given; nothing here checks them for null.
	 */
	public Friend(String profileId, String name) {
		this.id = profileId;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
