/*
 * Shows a dialog whose pay button closes it, requests a session through the given API, and then
 * opens the device browser on a payment page whose query carries the user's session hash, pass key
 * and the app ID. A progress dialog covers the wait, and a failed request shows a warning instead.
 */
package com.calsatra.lib.Billing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class CalsatraPaymentDialog extends Dialog {

	public CalsatraPaymentDialog(final Context context, final CalsatraApi api, final CalsatraUser user, final String appID) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_recharge);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
		this.setTitle(R.string.billing_title);
		
		
		findViewById(R.id.payBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				dismiss();
				
				api.getSession(new ApiUIdelegate(){
					// Created only in apiWillEnterBackground, so both completion callbacks rely on
					// that callback having run first.
					private ProgressDialog progressDialog;
					
					public void apiWillEnterBackground(int apiId) {
						progressDialog = DialogHelper.getProgressDialog(getContext());
						progressDialog.show();
					}
					
					public void apiDidLeaveBackground(int apiID) {
						progressDialog.dismiss();
						progressDialog = null;
						
						// Hash and pass key are read from the user's session when the request
						// completes, not when the button is clicked.
						String hash = user.getSession().getHash();
						String passKey = user.getSession().getPassKey();
						String app = appID;

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.billing-site.example/paymobile?hash=" + hash + "&pass_key=" +passKey + "&app="+app));
						context.startActivity(browserIntent);
					}
					
					public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
						progressDialog.dismiss();
						progressDialog = null;
						
						// The warning text is fixed; errorCode and errorDesc are not shown to the
						// user.
						DialogHelper.getWarningDialog(context, R.string.billing_payment_site_no_session).show();
					}
				});
			}});
	}

}
