package com.calsatra.lib.dids;

/**
 * One call of the statistics (calls.php statistics): when, from and to which number, how long
 * in seconds and what it cost.
 */
public class DIDStat {

	private final String mDate;
	private final String mFrom;
	private final String mTo;
	private final int mDuration;
	private final String mCost;

	/**
	 * Duration is in whole seconds; date and cost stay unparsed strings.
	 */
	public DIDStat(String date, String from, String to, int duration, String cost) {
		mDate = date;
		mFrom = from;
		mTo = to;
		mDuration = duration;
		mCost = cost;
	}
}
