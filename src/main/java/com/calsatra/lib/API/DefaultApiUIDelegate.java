package com.calsatra.lib.API;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.Dialogs.DialogHelper;

/**
 * Shows a progress dialog while the request runs, then calls onSuccess or onError. By default a
 * failure is shown in a warning dialog; a success shows nothing.
 */
public class DefaultApiUIDelegate implements ApiUIdelegate {
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	public DefaultApiUIDelegate(Context context) {
		mContext = context;
	}
	
	/**
	 * These are final so the progress dialog always closes; subclasses override onSuccess and
	 * onError instead.
	 */
	@Override
	public final void apiWillEnterBackground(int apiID) {
		mProgressDialog = DialogHelper.getProgressDialog(mContext);
		mProgressDialog.show();
	}
	
	@Override
	public final void apiDidLeaveBackground(int apiID) {
		dismissProgress();
		onSuccess(apiID);
	}
	
	@Override
	public final void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		dismissProgress();
		onError(apiID, errorCode, errorDesc);
	}
	
	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes a second dismiss a no-op.
			mProgressDialog = null;
		}
	}
	
	protected void onSuccess(int apiID) {
	}
	
	protected void onError(int apiID, int errorCode, String errorDesc) {
		// Local text for a known code takes precedence over the server's description.
		String desc = ErrorResolver.codeToDescStr(mContext, errorCode);
		DialogHelper.getWarningDialog(mContext, desc != null ? desc : errorDesc).show();
	}
	
}
