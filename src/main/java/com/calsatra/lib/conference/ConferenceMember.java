package com.calsatra.lib.conference;

/**
 * One member of a saved conference (cnf.php getmembers); master is 1 for the one who leads it.
 */
public class ConferenceMember {

	private final String mNumber;
	private final String mName;
	private final int mMaster;

	/**
	 * Immutable: every field is final and set only here.
	 */
	public ConferenceMember(String number, String name, int master) {
		mNumber = number;
		mName = name;
		mMaster = master;
	}
}
