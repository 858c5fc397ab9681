package com.calsatra.lib.Billing;

import android.view.View;

import com.calsatra.lib.Dialogs.TariffPlansListDialog;
import com.calsatra.lib.R;

/**
 * Click handler for the tariff button in the details dialog. It lists the available plans, and
 * picking one closes the details and requests the price under that plan.
 */
class CountryPriceDialog$DetailsDialog$1 implements View.OnClickListener {
	final CountryPriceDialog.DetailsDialog detailsDialog;

	CountryPriceDialog$DetailsDialog$1(CountryPriceDialog.DetailsDialog a_detailsDialog) {
		super();
		this.detailsDialog = a_detailsDialog;
	}
	
	public void onClick(View view){
		CountryPriceDialog enclosingDialog = detailsDialog.mEnclosingDialog.get();
		if(enclosingDialog != null){
			TariffPlansListDialog tardialog = new TariffPlansListDialog(detailsDialog.getContext());
			tardialog.setTariffsList(enclosingDialog.getAvailablePlans());
			tardialog.setOnTariffPlanSelectedListener(new TariffPlansListDialog.OnTariffSelectedListener() {
				
				public boolean shouldDismissAfterSelection() {
					return false;
				}
				
				public void onSelection(TariffPlan tariffPlan) {
					// The details dialog is dismissed first; a new price response will fill it in
					// and show it again.
					detailsDialog.dismiss();
					detailsDialog.getPriceForOtherTariffPlan(tariffPlan);
				}
			});
			tardialog.setTitle(detailsDialog.getContext()
						.getString(R.string.tariff_country_price_tariff_selector_title));
			tardialog.show();
		}
	}
}
