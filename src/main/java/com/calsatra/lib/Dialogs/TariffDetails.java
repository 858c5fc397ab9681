package com.calsatra.lib.Dialogs;

/**
 * Call price to one number (tariffs.php getprice): the number as the server echoes it, the
 * region it belongs to and the per-minute price in a currency. Without a price the number is
 * not valid (wrong number, or no tariff for it).
 */
public class TariffDetails {

	private final String mPhone;
	private final String mRegion;
	private final String mPrice;
	private final String mCurrency;

	public TariffDetails(String phone, String region, String price, String currency) {
		// Phone and currency are never null; region and price may be.
		mPhone = phone == null ? "" : phone;
		mRegion = region;
		mPrice = price;
		mCurrency = currency == null ? "" : currency;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getRegion() {
		return mRegion;
	}

	/** The price as a decimal number, e.g. "0.35". */
	public String getPrice() {
		return mPrice;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public boolean isValid() {
		try {
			// Any value Float accepts counts as a price, "0" included. A null or non-numeric price
			// throws and makes the details invalid.
			Float.parseFloat(mPrice);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
