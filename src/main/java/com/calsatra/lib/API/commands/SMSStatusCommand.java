/*
 * Fetches the delivery status of one sent SMS and reflects it in local storage and in the UI.
 * onSuccess maps the server's code to a local SMS status and a Calsatra status. It stores the
 * local status through SMSHelper, then calls an optional ExtraAction. The leave callbacks build a
 * toast or a dialog from those fields. In dialog mode (_toast false) a progress dialog covers the
 * request. In toast mode nothing is shown on error.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.SMS.SMSHelper;

public class SMSStatusCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private Context _context;
	private ProgressDialog _progressDialog;
	private long _id;
	private long _timestamp;
	private boolean _toast;
	private int _status, _calsatraStatus;
	private String _number;
	private int _titleResId, _iconResId;
	/**
	 * Optional hook; while it is null, onSuccess only updates the stored status.
	 */
	private ExtraAction _extraAction = null;
	
	public SMSStatusCommand(Context context, int titleResId, int iconResId, String number,
			long id, long timestamp, boolean toast) {
		_context = context;
		_titleResId = titleResId;
		_iconResId = iconResId;
		_number = number;
		_id = id;
		_timestamp = timestamp;
		_toast = toast;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		int status = (Integer) data;
		// Map the server status to the local SMS status and the Calsatra status
		switch (status) {
			// Example: server code 12 gives local status 0 and Calsatra status 0. Codes 10, 20 and
			// 30 keep local status -1 but pass the server code on as the Calsatra status. Any
			// unlisted code gives -1 for both.
			case 0: {_status = 128; _calsatraStatus = 128; break;}
			case 10: {_status = -1; _calsatraStatus = 10; break;}
			case 12: {_status = 0; _calsatraStatus = 0; break;}
			case 20: {_status = -1; _calsatraStatus = 20; break;}
			case 30: {_status = -1; _calsatraStatus = 30; break;}
			default: {_status = -1; _calsatraStatus = -1; break;}
		}
		
		SMSHelper.updateSMSStatus(_context, _id, _status);
		// The stored status is written before the hook runs, so the hook sees it already saved.
		if (_extraAction != null) {
			try {
				// Exceptions from the extra action are logged, not thrown, so they cannot break the
				// command after the SMS status is stored.
				_extraAction.onSuccess(_id, _status, _calsatraStatus);
			} catch(Exception exc) {
				Log.w("SMSStatusCommand", "extra action failed", exc);
			}
		}
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		if (!_toast) {
			_progressDialog = DialogHelper.getProgressDialog(_context);
			_progressDialog.show();
		}
	}

	@Override
	public void apiDidLeaveBackground(int apiID) {
		if (_toast) {
			// Only local statuses 0 and 128 raise a toast; -1 stays silent in toast mode.
			if (_status == 0 || _status == 128) {
				DialogHelper.getSMSStatusToast(_context, _titleResId, _iconResId,
						_number, _calsatraStatus, _timestamp).show();
			}
		} else {
			_progressDialog.dismiss();
			DialogHelper.getSMSStatusDialog(_context, _titleResId, _iconResId, _number, _calsatraStatus, _timestamp).show();
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		if (!_toast) {
			_progressDialog.dismiss();
			// Code 204 has its own message. Other codes go to ErrorResolver and fall back to the
			// generic unknown-error text. The numeric code is appended in every case.
			int errorDescResId = 0;
			switch (errorCode) {
				case 204: errorDescResId = R.string.api_message_no_message; break;
			}
			if (errorDescResId == 0) {
				errorDescResId = ErrorResolver.codeToDescRes(errorCode);
				
				if (errorDescResId == 0) {
					errorDescResId = R.string.api_unknown_error;	
				}
			}
			DialogHelper.getWarningDialog(_context, _context.getString(errorDescResId)
					+ "\n(Error code: " + errorCode + ")").show();
		}
	}
	
	/**
	 * Callback run after the status is stored; it receives the message id and both mapped
	 * statuses.
	 */
	public static interface ExtraAction {
		public void onSuccess(long messageId, int status, int calsatraStatus);
	}
	
	public void setExtraAction(ExtraAction extraAction) {
		_extraAction = extraAction;
	}

}
