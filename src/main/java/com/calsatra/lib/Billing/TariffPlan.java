package com.calsatra.lib.Billing;

/**
 * A tariff plan (tariffs.php list / gettplan): id, name and billing increment in seconds
 * (1 = per second, otherwise per minute).
 */
public class TariffPlan {

	private final long mID;
	private final String mName;
	private final int mBillingIncr;

	public TariffPlan(long id, String name, int billingIncr) {
		mID = id;
		mName = name;
		mBillingIncr = billingIncr;
	}

	public long getID() {
		return mID;
	}

	public String getName() {
		return mName;
	}

	public int getBillingIncr() {
		return mBillingIncr;
	}

	/**
	 * Returns the name alone, so a list of plans shows as their names.
	 */
	@Override
	public String toString() {
		return mName;
	}
}
