/*
 * Sends SMS through the API and keeps the stored messages in step with the outcome. _mapNumberId
 * maps each recipient number to its local message id. On success, every message gets the returned
 * uid through SMSHelper.updateSMSProtocol and status -1. On error, every message gets status 128.
 * The UI shows a toast on success. On failure it either hands the error to an optional ExtraAction
 * or shows a warning dialog.
 */
package com.calsatra.lib.API.commands;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.SMS.SMSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendSMSCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private Context _context;
	/**
	 * One entry per recipient number; the ids are the local message rows updated in onSuccess and
	 * onError.
	 */
	private Map<String, Long> _mapNumberId;
	private ExtraAction _extraAction = null; 
	
	public SendSMSCommand(Context context,
			Map<String, Long> mapNumberId) {
		_context = context;
		_mapNumberId = mapNumberId;
	}

	@Override
	public void onSuccess(int apiID, Object data) {
		
		// The result is a single uid string, applied to every recipient's message.
		String uid = (String) data;
		
		Set<String> numbers = _mapNumberId.keySet();
		// One URI per recipient, in the map's key-set iteration order, handed to the extra action
		// as a batch.
		List<Uri> uris = new ArrayList<Uri>();
		for (String number : numbers) {
			Long id = _mapNumberId.get(number);
			uris.add(SMSHelper.updateSMSProtocol(_context, id, uid));
			SMSHelper.updateSMSStatus(_context, id, -1);
		}
		
		// Without an extra action the URIs are simply dropped; a failure in it is logged.
		if (_extraAction != null) {
			try {
				_extraAction.onSMSSent(uris);
			} catch(Exception exc) {
				Log.w("SendSMSCommand", "extra action failed", exc);
			}
		}
		
	}
	
	@Override
	public void onError(int apiID) {
		Set<String> numbers = _mapNumberId.keySet();
		for (String number : numbers) {
			Long id = _mapNumberId.get(number);
			SMSHelper.updateSMSStatus(_context, id, 128);
		}
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
	}

	@Override
	public void apiDidLeaveBackground(int apiID) {
		Toast.makeText(_context, R.string.api_message_sent,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode,
			String errorDesc) {
		
		try {
			// The extra action takes over only when it asks to; otherwise the default warning
			// dialog with the error text is shown.
			if (_extraAction != null && _extraAction.onSMSUnsentRequiresExtraAction()) {
				_extraAction.onSMSUnsent(errorCode, errorDesc);
			} else {
				DialogHelper.getWarningDialog(_context, _context.getString(R.string.api_message_not_sent) + "\n" + errorDesc).show();
			}
		} catch (Exception exc) {
			// Any exception from the extra action or from building the dialog falls back to a
			// plain toast, so the error path itself does not throw.
			Toast.makeText(_context, R.string.api_message_not_sent, Toast.LENGTH_LONG).show();
		}	
						
	}
	
	public static interface ExtraAction {
		public void onSMSSent(List<Uri> uris);
		public void onSMSUnsent(int errorCode, String errorDesc);
		/**
		 * Asked at error time whether onSMSUnsent should replace the warning dialog.
		 */
		public boolean onSMSUnsentRequiresExtraAction();
	}
	
	public void setExtraAction(ExtraAction extraAction) {
		_extraAction = extraAction;
	}
	
}
