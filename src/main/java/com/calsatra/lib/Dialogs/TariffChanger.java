/*
 * Carries out a tariff change as an API delegate. While a call runs it shows a progress spinner.
 * When the tariff list call finishes it offers the plans in a selection dialog. Picking a plan
 * starts a switch call with this same object as delegate. When the switch finishes it confirms and
 * refreshes the user info. Errors dismiss the spinner and show the error text in a warning dialog.
 */
package com.calsatra.lib.Dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class TariffChanger implements ApiUIdelegate, CalsatraApi.AvailableTariffPlansReceiver {
	private List<TariffPlan> mTariffPlans;
	private ProgressDialog mProgressDialog = null;
	/**
	 * A weak reference, so a pending API call does not keep a closed activity in memory. Every
	 * callback checks it for null before touching the UI.
	 */
	private WeakReference<CalsatraFragmentActivity> mParentRef;

	public TariffChanger(CalsatraFragmentActivity parentActivity) {
        mParentRef = new WeakReference<>(parentActivity);
	}

	@Override
	public void onTariffsReceived(List<TariffPlan> tariffPlans) {
		// Stored for apiDidLeaveBackground, which hands this list to the selection dialog when the
		// LIST_TARIFFS call completes.
		mTariffPlans = tariffPlans;
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		// Each call creates and shows a new spinner in mProgressDialog.
		Context context = mParentRef.get(); 
		if (context != null) {
			mProgressDialog = DialogHelper.getProgressDialog(context);
			mProgressDialog.show();
		}
	}

	@Override
	public void apiDidLeaveBackground(int apiID) {
		// Dismisses the stored spinner for every finished call, whatever its id.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		final CalsatraFragmentActivity parentActivity = mParentRef.get();
		
		if (apiID == APIs.LIST_TARIFFS) {
			if (null != parentActivity) {
				TariffPlansListDialog tardialog = new TariffPlansListDialog(parentActivity);
				tardialog.setTariffsList(mTariffPlans);
				tardialog.setOnTariffPlanSelectedListener(new TariffPlansListDialog.OnTariffPlanSelectedListener() {
					@Override
					public void onTariffPlanSelected(TariffPlan tariffPlan) {
						// Passing this as the delegate makes the switch call come back here with
						// SWITCH_TARIFF.
						parentActivity.getApi().switchTariff(tariffPlan.getID(), null, TariffChanger.this);
					}
				});
				tardialog.setTitle(parentActivity.getString(R.string.billing_change_tariff_title));
				tardialog.show();
			}
		} else if (apiID == APIs.SWITCH_TARIFF) {			
			if (null != parentActivity) {
				// Confirms the change, then requests fresh user info so the rest of the app sees
				// the new tariff.
				DialogHelper.getInfoDialog(parentActivity , R.string.ui_tariff_changed).show();
				parentActivity.doRequestUserInfo(false, null);
			}
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		if (mProgressDialog != null) mProgressDialog.dismiss();
		Context context = mParentRef.get(); 
		
		if (context != null) {
			// The server's error text is shown as given. A null activity means nothing is shown.
			WarningDialog wd = new WarningDialog(context, errorDesc);
			wd.show();
		}
	}
}
