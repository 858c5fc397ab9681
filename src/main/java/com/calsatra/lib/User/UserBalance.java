package com.calsatra.lib.User;

import java.io.Serializable;
import java.util.Locale;

/**
 * The account balance, the critical level below which the user should recharge, and the
 * currency code (e.g. "RUB", "USD") they are counted in.
 */
public class UserBalance implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double mCurrent;
	private final double mCritical;
	private final String mCurrency;

	public UserBalance(double current, double critical, String currency) {
		mCurrent = current;
		mCritical = critical;
		mCurrency = currency;
	}

	public double getCurrent() {
		return mCurrent;
	}

	public double getCritical() {
		return mCritical;
	}

	public String getCurrency() {
		return mCurrency;
	}

	/** E.g. "12.50 RUB". */
	public String getCurrentFormated() {
		return format(mCurrent);
	}

	public String getCriticalFormated() {
		return format(mCritical);
	}

	/** True when the balance has dropped to the critical level or below. */
	public boolean isCritical() {
		// A balance equal to the critical level counts as critical, so the default balance of 0
		// against 0 is critical.
		return mCurrent <= mCritical;
	}

	private String format(double value) {
		// Locale.US always gives a dot and two decimals, whatever the device locale, e.g. 12.5
		// becomes "12.50".
		String amount = String.format(Locale.US, "%.2f", value);
		// Without a currency the amount is shown alone.
		return mCurrency == null || mCurrency.length() == 0 ? amount : amount + " " + mCurrency;
	}
}
