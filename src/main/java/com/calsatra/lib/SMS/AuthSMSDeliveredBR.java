package com.calsatra.lib.SMS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calsatra.lib.R;

/**
 * Reports whether the SMS that authorizes a number was delivered. The intent carries the extras
 * "msg" and "num"; only the number is shown, since the message holds the password.
 */
public class AuthSMSDeliveredBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry extras. Only "num" is read.
		String num = intent.getExtras().getString("num");
		// Only RESULT_OK counts as delivered; every other result code shows the failure text.
		int resId = getResultCode() == Activity.RESULT_OK ? R.string.auth_sms_delivered : R.string.auth_sms_undelivered;
		// Both strings take the number as their format argument.
		Toast.makeText(context, context.getString(resId, num), Toast.LENGTH_LONG).show();
	}

}
