package com.calsatra.lib.dids;

import java.util.List;
import java.util.Locale;

/**
 * A city prefix under which virtual numbers can be bought (dids.php prices_country), with its
 * prices in each currency. cityPrefix is what dids.php buy takes as "prefix".
 */
public class PrefixDIDPrice {

	/** Connection (one-off) and license (monthly) price in one currency. */
	public static class Price {
		/**
		 * Amounts stay as the server's text and are formatted only when shown, so a non-numeric
		 * value such as "--.--" is kept as given.
		 */
		final String mConnection;
		final String mLicense;
		final String mCurrency;
		final String mCurrencyCode;

		public Price(String connection, String license, String currency, String currencyCode) {
			mConnection = connection;
			mLicense = license;
			mCurrency = currency;
			mCurrencyCode = currencyCode;
		}

		public String getFormattedConnectionPrice() {
			return formatAmount(mConnection);
		}

		public String getFormattedLicensePrice() {
			return formatAmount(mLicense);
		}

		public String getFormattedCurrency() {
			return mCurrency == null ? "" : mCurrency;
		}

		/** Price with its currency, e.g. "10.00 USD". */
		public String getFormattedConnectionFee() {
			// trim() drops the joining space when the currency is empty, so the dash placeholder
			// shows as "--.--" and not "--.-- ".
			return (getFormattedConnectionPrice() + " " + getFormattedCurrency()).trim();
		}

		public String getFormattedLicenseFee() {
			return (getFormattedLicensePrice() + " " + getFormattedCurrency()).trim();
		}

		/** Two decimals when the amount is a number, else as given (e.g. "--.--"). */
		private static String formatAmount(String amount) {
			try {
				// Locale.US keeps the dot as the decimal separator on every device, e.g. "10"
				// gives "10.00" and "9.999" gives "10.00".
				return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
			} catch (Exception e) {
				// Reached for non-numeric text (NumberFormatException) and for null
				// (Double.parseDouble throws), so null shows as "".
				return amount == null ? "" : amount;
			}
		}

		/** The price in the given currency, else the first one, else null. */
		static <P extends Price> P findForCurrencyCode(List<P> prices, String currencyCode) {
			if (prices == null || prices.isEmpty()) {
				return null;
			}
			for (P price : prices) {
				// Codes are compared ignoring case, so "usd" matches "USD"; an entry with no code
				// never matches.
				if (price.mCurrencyCode != null && price.mCurrencyCode.equalsIgnoreCase(currencyCode)) {
					return price;
				}
			}
			// When no entry has the asked currency, the first price is used.
			return prices.get(0);
		}
	}

	private final String mPhonePrefix;
	private final String mCityName;
	private final String mCityPrefix;
	private final List<Price> mPrices;

	public PrefixDIDPrice(String phonePrefix, String cityName, String cityPrefix, List<Price> prices) {
		mPhonePrefix = phonePrefix;
		mCityName = cityName;
		mCityPrefix = cityPrefix;
		mPrices = prices;
	}

	public String getPhonePrefix() {
		return mPhonePrefix;
	}

	public String getCityName() {
		return mCityName;
	}

	public String getCityPrefix() {
		return mCityPrefix;
	}

	public List<Price> getPrices() {
		return mPrices;
	}

	/** Never null: the price in that currency, else the first price, else dashes. */
	public Price getPriceForCurrencyCode(String currencyCode) {
		Price price = Price.findForCurrencyCode(mPrices, currencyCode);
		// The placeholder has an empty currency, so its fees read "--.--" with no currency after
		// it.
		return price != null ? price : new Price("--.--", "--.--", "", "");
	}
}
