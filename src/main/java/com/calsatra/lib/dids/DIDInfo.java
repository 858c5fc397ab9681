package com.calsatra.lib.dids;

/**
 * A virtual number the user owns (dids.php list): the number, where it is and until when it is
 * paid for.
 */
public class DIDInfo {

	private final String mNumber;
	private final String mCountryName;
	private final String mCityName;
	private final String mPaidUntil;

	/**
	 * The paid-until date is kept as the string given, unparsed.
	 */
	public DIDInfo(String number, String countryName, String cityName, String paidUntil) {
		mNumber = number;
		mCountryName = countryName;
		mCityName = cityName;
		mPaidUntil = paidUntil;
	}

	/** The number, e.g. to ask for its forwarding. */
	public String getNumber() {
		return mNumber;
	}
}
