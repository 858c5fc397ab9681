package com.calsatra.lib.Billing;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Countries.CountryInfo;

import java.util.Collection;

/**
 * Looks up the call price to one country under a tariff plan through the API's price list. The
 * extra delegate sees the request start and end; the receiver then gets the country's price, or
 * is told there is none (also when the request failed).
 */
public class CountryPriceApiProvider {

	private CountryPriceReceiver mReceiver;
	private CalsatraApi mApi;
	private ApiUIdelegate mExtraDelegate;

	public void setReciever(CountryPriceReceiver receiver) {
		mReceiver = receiver;
	}

	public void setApi(CalsatraApi api) {
		mApi = api;
	}

	public void setExtraDelegate(ApiUIdelegate delegate) {
		mExtraDelegate = delegate;
	}

	/**
	 * setApi must be called first, or mApi.listPrices throws. Without a receiver, the answer is
	 * dropped.
	 */
	public void getCountryPrice(final TariffPlan tp, final CountryInfo country) {
		// A one-slot array, because the anonymous receiver cannot assign a local variable. It
		// carries the result to the UI callback.
		final CountryPrice[] found = new CountryPrice[1];

		// Runs on the worker thread; the result is handed over on the UI thread below.
		CalsatraApi.ListPricesReceiver pricesReceiver = new CalsatraApi.ListPricesReceiver() {
			@Override
			public void onListOfPricesReceived(TariffPlan plan, Collection<CountryPrice> prices) {
				found[0] = findPrice(prices, country);
			}
		};

		mApi.listPrices(pricesReceiver, tp, country, new ApiUIdelegate() {
			@Override
			public void apiWillEnterBackground(int apiID) {
				if (mExtraDelegate != null) mExtraDelegate.apiWillEnterBackground(apiID);
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				// The extra delegate is told first, so it sees the request end before the receiver
				// acts.
				if (mExtraDelegate != null) mExtraDelegate.apiDidLeaveBackground(apiID);
				if (mReceiver != null) {
					// Null when the list had neither the country's code nor exactly one entry, or
					// when no list arrived.
					if (found[0] != null) {
						mReceiver.onCountryPriceReceived(tp, found[0]);
					} else {
						mReceiver.onNoCountryPrice(country);
					}
				}
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
				if (mExtraDelegate != null) mExtraDelegate.apiDidLeaveBackgroundWithError(apiID, errorCode, errorDesc);
				if (mReceiver != null) mReceiver.onNoCountryPrice(country);
			}
		});
	}

	/** The price with the country's code, else the only price in the list, else null. */
	private static CountryPrice findPrice(Collection<CountryPrice> prices, CountryInfo country) {
		if (prices == null) {
			return null;
		}
		for (CountryPrice price : prices) {
			// A null alpha2 matches nothing, since equalsIgnoreCase(null) is false.
			if (price.getAlpha().equalsIgnoreCase(country.getAlpha2())) {
				return price;
			}
		}
		// A single entry is returned even when its code differs. Two or more entries without a
		// match give null.
		return prices.size() == 1 ? prices.iterator().next() : null;
	}
}
