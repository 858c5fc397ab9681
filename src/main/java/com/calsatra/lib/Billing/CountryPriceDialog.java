/*
 * Shows a country list and, when the user picks a country, fetches and displays that country's
 * call price. Selecting a country calls getPrice, which looks up the active tariff plan once and
 * caches it, then calls getPriceForTariffPlan. That method asks mPriceProvider for the price and,
 * if not already loaded, loads the list of available plans. The provider answers through
 * onCountryPriceReceived, which fills and shows a single reused DetailsDialog, or through
 * onNoCountryPrice, which shows a warning. refresh() clears both cached plan values, so the next
 * selection fetches them again.
 */
package com.calsatra.lib.Billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Countries.CountriesListDialog;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffPlansListDialog;
import com.calsatra.lib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CountryPriceDialog extends CountriesListDialog implements CountryPriceReceiver {
	
	/**
	 * 
	 * Price details for the selected country
	 *
	 */
	static class DetailsDialog extends Dialog {

		private TextView mCountryLabel;
		private TextView mCountryLandlineLabel;

		private View mCountryLandlineLayout;
		private TextView mCountryMobileLabel;
		private View mCountryMobileLayout;
		private ImageView mCountryFlag;
		/**
		 * Last price shown, set in refresh; getPriceForOtherTariffPlan rebuilds the country from
		 * it, so that method must not run before refresh.
		 */
		private CountryPrice mCountryPrice;
		private TextView mCountryTariffLabel;
		private View mCountryTariffButton;
		private TextView mCountryTariffButtonLabel;
		
		/**
		 * Held weakly so the details dialog does not keep the list dialog alive; every use checks
		 * for null and does nothing if it has been collected.
		 */
		WeakReference<CountryPriceDialog> mEnclosingDialog;
		
		
		public DetailsDialog(CountryPriceDialog a_dialog){
			super(a_dialog.getContext());
			
			mEnclosingDialog = new WeakReference<CountryPriceDialog>(a_dialog);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.dialog_price_details);
	        
	        // A transparent window background leaves only the layout's own drawing visible around
	        // the content.
	        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        
	        mCountryFlag				= (ImageView)findViewById(R.id.countryPriceDetailsFlag);
	        mCountryLabel				= (TextView)findViewById(R.id.countryPriceDetailsLabel);
	        mCountryLandlineLayout		= findViewById(R.id.countryPriceDetailsLandlineLayout);
	        mCountryLandlineLabel		= (TextView)findViewById(R.id.countryPriceDetailsLandlinePrice);
	        mCountryMobileLayout		= findViewById(R.id.countryPriceDetailsMobileLayout);
	        mCountryMobileLabel			= (TextView)findViewById(R.id.countryPriceDetailsMobilePrice);
	        mCountryTariffLabel			= (TextView)findViewById(R.id.countryPriceDetailsTariffLabel);
	        mCountryTariffButtonLabel	= (TextView)findViewById(R.id.countryPriceDetailsTariffButtonLabel);
	        mCountryTariffButton		= findViewById(R.id.countryPriceDetailsTariffButton);
	        
	        // The tariff button lists the available plans; picking one closes the details and
	        // requests the price under that plan. A new price response fills them in and shows them again.
	        mCountryTariffButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View view) {
	        		CountryPriceDialog enclosingDialog = mEnclosingDialog.get();
	        		if (enclosingDialog != null) {
	        			TariffPlansListDialog tardialog = new TariffPlansListDialog(getContext());
	        			// getAvailablePlans gives an empty list if the plan list has not arrived
	        			// yet.
	        			tardialog.setTariffsList(enclosingDialog.getAvailablePlans());
	        			tardialog.setOnTariffPlanSelectedListener(new TariffPlansListDialog.OnTariffPlanSelectedListener() {
	        				public void onTariffPlanSelected(TariffPlan tariffPlan) {
	        					DetailsDialog.this.dismiss();
	        					getPriceForOtherTariffPlan(tariffPlan);
	        				}
	        			});
	        			tardialog.setTitle(getContext().getString(R.string.tariff_country_price_tariff_selector_title));
	        			tardialog.show();
	        		}
	        	}
	        });
		}
		
		public void getPriceForOtherTariffPlan(TariffPlan tp){
			CountryPriceDialog enclosingDialog = mEnclosingDialog.get();
			if(enclosingDialog != null){
				// The details dialog keeps only the CountryPrice, so the country is rebuilt from
				// its name, alpha code and prefix; the remaining arguments are fixed at -1, null,
				// 0 and 0.
				enclosingDialog.getPriceForTariffPlan(tp, new CountryInfo(-1, mCountryPrice.getName(), mCountryPrice.getAlpha(), null, mCountryPrice.getPrefix(), 0, 0));
			}
		}
		
		/**
		 * Each price row is hidden when its value is null; for example, a price with only a mobile
		 * rate shows the mobile row and sets the landline row to GONE.
		 */
		public void refresh(TariffPlan tp, CountryPrice price){
			
			mCountryPrice = price;
			
			mCountryFlag.setImageResource(CountryInfo.flagResIdForAlpha(price.getAlpha()));
			// A prefix of 44 and a name N produce the text "+44: N".
			mCountryLabel.setText(String.format("+%s: %s", price.getPrefix(), price.getName()));
			
			if(price.getFormattedPriceLand() != null){
				mCountryLandlineLabel.setText(getFormattedPrice(price.getFormattedPriceLand()));
				mCountryLandlineLayout.setVisibility(View.VISIBLE);
			}else{
				mCountryLandlineLayout.setVisibility(View.GONE);
			}
			
			if(price.getFormattedPriceMobile() != null){
				mCountryMobileLabel.setText(getFormattedPrice(price.getFormattedPriceMobile()));
				mCountryMobileLayout.setVisibility(View.VISIBLE);
			}else{
				mCountryMobileLayout.setVisibility(View.GONE);
			}
			
			// Both views get the same text because refreshTariffView decides which one is visible.
			mCountryTariffLabel.setText(getFormattedTariffName(tp));
			mCountryTariffButtonLabel.setText(getFormattedTariffName(tp));
			
			refreshTariffView();

		}
		
		private String getFormattedTariffName(TariffPlan tp){
			// tp is null when the active plan could not be fetched (the price is then the server's default)
			return String.format("%s %s", getContext().getString(R.string.tariff_country_price_tp_prefix), tp == null ? "" : tp.getName());
		}
		
		private String getFormattedPrice(String price){
			// The per-minute suffix is appended with no separator, so any spacing must come from
			// the string resource.
			return String.format("%s%s", price, getContext().getString(R.string.tariff_country_price_per_minute_label));
		}
		
		/**
		 * Also called from the plan-list callback, so the button can appear after the dialog is
		 * already on screen.
		 */
		public void refreshTariffView(){
			if(shouldShowTariffSelector()){
				mCountryTariffLabel.setVisibility(View.GONE);
				mCountryTariffButton.setVisibility(View.VISIBLE);
			}else{
				mCountryTariffLabel.setVisibility(View.VISIBLE);
				mCountryTariffButton.setVisibility(View.GONE);
			}
		}
		
		private boolean shouldShowTariffSelector(){
			CountryPriceDialog enclosingDialog = mEnclosingDialog.get();
			if(enclosingDialog != null){
				// The selector appears only with two or more plans; with zero or one, or before
				// the list loads, the plain label is shown.
				return enclosingDialog.getAvailablePlans().size() > 1;
			}
			return false;
		}
		
	}

	private CountryPriceApiProvider mPriceProvider;
	private CalsatraApi.ActiveTariffPlanReceiver mTariffPlanReceiver;
	/**
	 * Cached active plan; null means not fetched yet, reset by refresh, or the last fetch failed.
	 */
	private TariffPlan mCurrentTariffPlan;
	/**
	 * Null until the plan list arrives; getAvailablePlans hides the null from callers.
	 */
	private List<TariffPlan> mAvailableTariffPlans;
	/**
	 * Created on the first price response and reused for every later one.
	 */
	private DetailsDialog mDetailsDialog;
	private CalsatraApi mApi;
	
	public CountryPriceDialog(Context a_context, CalsatraApi a_api) {
		super(a_context);
		
		mApi = a_api;
		
		mPriceProvider = new CountryPriceApiProvider();
		mPriceProvider.setReciever(this);
		mPriceProvider.setApi(a_api);
		
		// This progress dialog is created on first use and reused for every later price request
		// made through the provider.
		mPriceProvider.setExtraDelegate(new ApiUIdelegate() {
			
			private Dialog mDialog = null;
			
			@Override
			public void apiWillEnterBackground(int apiID) {
				if(mDialog == null){
					mDialog = DialogHelper.getProgressDialog(getContext());
				}
				mDialog.show();
			}
			
			@Override
			public void apiDidLeaveBackground(int apiID) {
				mDialog.dismiss();
			}
			
			@Override
			public void apiDidLeaveBackgroundWithError(int apiID, int errorCode,
					String errorDesc) {
				mDialog.dismiss();
			}
		});
		
		mTariffPlanReceiver = new CalsatraApi.ActiveTariffPlanReceiver() {
			
			@Override
			public void onTariffReceived(TariffPlan tp) {
				// Only stores the plan; the delegate in getPrice continues the flow once the
				// request leaves the background.
				mCurrentTariffPlan = tp;
			}
		};
		
		// The list stays open after a selection, so the user can close the details and pick
		// another country.
		setOnCountrySelectedListener(new OnCountrySelectedListener() {
			
			@Override
			public void onSelection(CountryInfo country) {
				getPrice(country);
			}
			
			@Override
			public boolean shouldDismissAfterSelection() {
				return false;
			}
		});
		
	}
	
	public List<TariffPlan> getAvailablePlans(){
		// Never returns null; the empty list is new on each call, so changing it does not touch
		// the cache.
		return (mAvailableTariffPlans != null) ? mAvailableTariffPlans : new ArrayList<TariffPlan>();
	}
	
	public void refresh(){
		mCurrentTariffPlan = null;
		mAvailableTariffPlans = null;
	}
	
	private void getPrice(final CountryInfo country){
		
		// Lets get current tariff
		if(mCurrentTariffPlan == null){
			// apiDidLeaveBackground reads mCurrentTariffPlan, so it relies on the receiver having
			// stored the plan by then.
			mApi.getActiveTariffPlan(mTariffPlanReceiver, new ApiUIdelegate() {
				
				private Dialog mDialog = null;
				
				@Override
				public void apiWillEnterBackground(int apiID) {
					// Unlike the provider's delegate, this one makes a new progress dialog for
					// each fetch.
					mDialog = DialogHelper.getProgressDialog(getContext());
					mDialog.show();
				}
				
				@Override
				public void apiDidLeaveBackground(int apiID) {
					mDialog.dismiss();
					getPriceForTariffPlan(mCurrentTariffPlan, country);
				}
				
				@Override
				public void apiDidLeaveBackgroundWithError(int apiID,
						int errorCode, String errorDesc) {
					mDialog.dismiss();
					// The price is still requested with a null plan; mCurrentTariffPlan stays
					// null, so the next selection tries the fetch again.
					getPriceForTariffPlan(null, country);
				}
			});
		}else{
			getPriceForTariffPlan(mCurrentTariffPlan, country);
		}
		
		
	}
	
	private void getPriceForTariffPlan(TariffPlan tp, CountryInfo country){
		
		// Lets get price for given country
		mPriceProvider.getCountryPrice(tp, country);
		
		// list available tariffs for the tariff selector
		if(mAvailableTariffPlans == null){
			// Sent alongside the price request with no progress dialog; after a success it is not
			// sent again until refresh.
			mApi.listTariffs(new CalsatraApi.AvailableTariffPlansReceiver() {
				
				@Override
				public void onTariffsReceived(List<TariffPlan> tps) {
					mAvailableTariffPlans = tps;
				}
			}, new ApiUIdelegate() {
				
				@Override
				public void apiWillEnterBackground(int apiID) {
				}
				
				@Override
				public void apiDidLeaveBackground(int apiID) {
					try {
						mDetailsDialog.refreshTariffView();
					} catch (Exception e) {
						// details dialog may not exist yet
					}
				}
				
				@Override
				public void apiDidLeaveBackgroundWithError(int apiID, int errorCode,
						String errorDesc) {
				}
			});
		}
		
	}

	@Override
	public void onCountryPriceReceived(TariffPlan tp, CountryPrice price) {
		// The single details dialog is refreshed before show, so it never appears with stale
		// views.
		if(mDetailsDialog == null){
			mDetailsDialog = new DetailsDialog(this);
		}
		
		mDetailsDialog.refresh(tp, price);
		
		mDetailsDialog.show();

	}

	@Override
	public void onNoCountryPrice(CountryInfo country) {
		// The warning names the country's phone code and name.
		DialogHelper.getWarningDialog(getContext(), getContext().getString(R.string.tariff_country_price_error, country.getPhoneCode(), country.getName())).show();
	}
}
