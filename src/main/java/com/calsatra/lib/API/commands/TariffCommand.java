/*
 * Keeps the tariffs parsed on the worker thread and shows them on the UI thread once the request
 * ends, with a progress dialog in between; a failed request shows the error instead.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.API.parsers.ApiTariffParser;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffDialog;
import com.calsatra.lib.R;

/**
 * Shows the prices of calls to the requested numbers: one number in a single tariff dialog,
 * several with their total. totalDescResId is the text shown after each price.
 */
public class TariffCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private Context _context;
	private ProgressDialog _progressDialog;
	private int _totalDescResId;
	private String _tariffPlanName;
	private ApiTariffParser.Tariffs _tariffs;
	
	public TariffCommand(Context context, int totalDescResId, String tariffPlanName) {
		_context = context;
		_totalDescResId = totalDescResId;
		_tariffPlanName = tariffPlanName;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		_tariffs = (ApiTariffParser.Tariffs) data;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
		// Both end callbacks dismiss this dialog, so they rely on this method having run first.
		_progressDialog = DialogHelper.getProgressDialog(_context);
		_progressDialog.show();
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		_progressDialog.dismiss();
		// No data or no details means the number was wrong or has no tariff.
		if (_tariffs == null || _tariffs.details.isEmpty()) {
			DialogHelper.getWarningDialog(_context, R.string.api_wrong_number_or_no_tariff).show();
		} else if (_tariffs.details.size() == 1) {
			new TariffDialog(_context, _tariffs.details.get(0), _totalDescResId, _tariffPlanName).show();
		} else {
			new TariffDialog(_context, _tariffs.details, _tariffs.summary, _totalDescResId, _tariffPlanName).show();
		}
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		_progressDialog.dismiss();
		// 0 means no known text for the code, so the server's description is shown.
		int descStrId = ErrorResolver.codeToDescRes(errorCode);
		if (descStrId == 0) DialogHelper.getWarningDialog(_context, errorDesc).show();
		else DialogHelper.getWarningDialog(_context, descStrId).show();
	}
	
}
