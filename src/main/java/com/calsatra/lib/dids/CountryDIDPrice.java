/*
 * Pairs a country with its per-currency prices for virtual numbers and lets the pair travel as a
 * Parcel. The nested Price reuses PrefixDIDPrice.Price. getPriceForCurrencyCode hands the lookup
 * to PrefixDIDPrice.Price.findForCurrencyCode and substitutes a dash placeholder when that returns
 * null. writeToParcel writes the country, then the price count, then four strings per price;
 * CREATOR reads the same layout back.
 */
package com.calsatra.lib.dids;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.lib.Countries.CountryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What virtual numbers of one country cost (dids.php prices_all), in each currency.
 */
public class CountryDIDPrice implements Parcelable {

	/** Connection fee and monthly fee in one currency. */
	public static class Price extends PrefixDIDPrice.Price {
		public Price(String connection, String monthly, String currency, String currencyCode) {
			super(connection, monthly, currency, currencyCode);
		}

		/**
		 * The monthly fee is passed as the parent's second argument, the value the parcel code
		 * writes and reads as mLicense, so the license-fee formatting shows it.
		 */
		public String getFormattedMonthlyFee() {
			return getFormattedLicenseFee();
		}
	}

	private final CountryInfo mCountryInfo;
	private final List<Price> mPrices;

	public CountryDIDPrice(CountryInfo countryInfo, List<Price> prices) {
		mCountryInfo = countryInfo;
		mPrices = prices;
	}

	public CountryInfo getCountryInfo() {
		return mCountryInfo;
	}

	/** Never null: the price in that currency, else the first price, else dashes. */
	public Price getPriceForCurrencyCode(String currencyCode) {
		Price price = PrefixDIDPrice.Price.findForCurrencyCode(mPrices, currencyCode);
		// A new placeholder is built on each call and never added to mPrices, so it is never
		// written to a parcel.
		return price != null ? price : new Price("--.--", "--.--", "", "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mCountryInfo, flags);
		// The count goes first so the reader knows how many four-string groups follow; an empty
		// list writes 0 and reads back as an empty list.
		dest.writeInt(mPrices.size());
		for (Price price : mPrices) {
			dest.writeString(price.mConnection);
			dest.writeString(price.mLicense);
			dest.writeString(price.mCurrency);
			dest.writeString(price.mCurrencyCode);
		}
	}

	public static final Parcelable.Creator<CountryDIDPrice> CREATOR = new Parcelable.Creator<CountryDIDPrice>() {
		@Override
		public CountryDIDPrice createFromParcel(Parcel source) {
			CountryInfo countryInfo = source.readParcelable(CountryInfo.class.getClassLoader());
			int count = source.readInt();
			List<Price> prices = new ArrayList<Price>();
			for (int i = 0; i < count; i++) {
				// The four reads run left to right, in the writer's order of connection, license,
				// currency and currency code.
				prices.add(new Price(source.readString(), source.readString(), source.readString(), source.readString()));
			}
			return new CountryDIDPrice(countryInfo, prices);
		}

		@Override
		public CountryDIDPrice[] newArray(int size) {
			return new CountryDIDPrice[size];
		}
	};
}
