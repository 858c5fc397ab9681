package com.calsatra.lib.Billing;

import com.calsatra.lib.Countries.CountryInfo;

/**
 * Gets the answer of {@link CountryPriceApiProvider#getCountryPrice(TariffPlan, CountryInfo)},
 * on the UI thread.
 */
public interface CountryPriceReceiver {
	public void onCountryPriceReceived(TariffPlan tp, CountryPrice price);

	/**
	 * Also called when the request failed or no price matched.
	 */
	public void onNoCountryPrice(CountryInfo country);
}
