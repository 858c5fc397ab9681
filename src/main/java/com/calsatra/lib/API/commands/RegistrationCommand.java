/*
 * Drives the UI around a registration request. A progress dialog is shown when the request goes to
 * the background. On success it is dismissed, an info dialog appears, and the
 * onRegistrationCompleted hook runs. On error a warning dialog appears instead. Both leave
 * callbacks dismiss _progressDialog, so they rely on apiWillEnterBackground having run first.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

public class RegistrationCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private Context _context;
	private ProgressDialog _progressDialog;
	
	public RegistrationCommand(Context context) {
		_context = context;
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		_progressDialog = DialogHelper.getProgressDialog(_context);
		_progressDialog.show();
	}

	@Override
	public void apiDidLeaveBackground(int apiID) {
		
		_progressDialog.dismiss();
		DialogHelper.getInfoDialog(_context, _context.getString(R.string.api_registration_completed)
				+ "\n" + _context.getString(R.string.auth_info)).show();
		onRegistrationCompleted();

	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		
		_progressDialog.dismiss();
		int descStrId = ErrorResolver.codeToDescRes(errorCode);
		// A zero resource id means ErrorResolver knows no text for this code, so the description
		// passed in with the error is shown instead.
		if (descStrId == 0) DialogHelper.getWarningDialog(_context, errorDesc).show();
		else DialogHelper.getWarningDialog(_context, descStrId).show();
		
	}

	/**
	 * Empty hook for subclasses; it runs after the completion dialog has been shown.
	 */
	public void onRegistrationCompleted() {
		
	}
	
	

}
