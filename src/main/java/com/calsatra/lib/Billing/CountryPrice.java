package com.calsatra.lib.Billing;

/**
 * Per-minute call prices to one country under a tariff plan (tariffs.php allprices), already
 * formatted by the server. A null price means there is none for that kind of line.
 */
public class CountryPrice {

	private final String mName;
	private final String mAlpha;
	private final String mPrefix;
	private final String mFormattedPriceLand;
	private final String mFormattedPriceMobile;

	/**
	 * Note the argument order: prefix comes before alpha.
	 */
	public CountryPrice(String name, String prefix, String alpha, String formattedPriceLand, String formattedPriceMobile) {
		mName = name;
		// A null alpha becomes "", so getAlpha can be compared with equalsIgnoreCase without a
		// null check.
		mAlpha = alpha == null ? "" : alpha;
		mPrefix = prefix;
		mFormattedPriceLand = formattedPriceLand;
		mFormattedPriceMobile = formattedPriceMobile;
	}

	public String getName() {
		return mName;
	}

	/** Two-letter country code; never null. */
	public String getAlpha() {
		return mAlpha;
	}

	public String getPrefix() {
		return mPrefix;
	}

	public String getFormattedPriceLand() {
		return mFormattedPriceLand;
	}

	public String getFormattedPriceMobile() {
		return mFormattedPriceMobile;
	}
}
