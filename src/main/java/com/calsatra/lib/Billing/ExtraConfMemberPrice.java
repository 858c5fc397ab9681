/*
 * Computes the extra charge for conference members added in whole steps beyond the first member,
 * then formats it with a currency-specific string resource.
 */
package com.calsatra.lib.Billing;

import android.content.Context;

import com.calsatra.lib.R;

public class ExtraConfMemberPrice {
	
	private final float mInitialPrice;

	private final int mMembersStep;

	private final String mCurrencyCode;
	
	public ExtraConfMemberPrice(float a_initialPrice, int a_memberStep, final String a_currencyCode) {
		mInitialPrice = a_initialPrice;
		mMembersStep = a_memberStep;
		mCurrencyCode = a_currencyCode;
	}
	
	public String getFormattedPrice(final Context a_context, int a_members){
		// Example: price 2.0, step 5, 12 members gives whole = 11 / 5 = 2 and priceDiff = 2.0 * 5
		// * 2 = 20.0; members 1 to 5 give 0. The step must be nonzero, or the division throws
		// ArithmeticException.
		int whole = (a_members - 1) / mMembersStep;
		float priceDiff = mInitialPrice * mMembersStep * whole;
		String result;
		// Matching ignores case; RUB and USD have their own formats, and any other code uses the
		// USD format string with the code passed as an extra argument.
		if(mCurrencyCode.equalsIgnoreCase("RUB")){
			result = a_context.getString(R.string.tariff_price_format_rub, priceDiff);
		}else if(mCurrencyCode.equalsIgnoreCase("USD")){
			result = a_context.getString(R.string.tariff_price_format_usd, priceDiff);
		}else{
			result = a_context.getString(R.string.tariff_price_format_usd, priceDiff, mCurrencyCode);
		}
		return result;
	}

}
