package com.calsatra.ipphone.userinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import calsatra.ipphone.sipua.R;

/**
 * Reports the payment SMS of FragmentPayment: whether it was sent (action SENT) or delivered
 * (action DELIVERED), by the result code of the broadcast; the intent carries "msg" and "num".
 */
public class PaymentSmsReceiver extends BroadcastReceiver {
	public static final String SENT = "calsatra.ipphone.sipua.PAYMENT_SMS_SENT";
	public static final String DELIVERED = "calsatra.ipphone.sipua.PAYMENT_SMS_DELIVERED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any result code other than RESULT_OK counts as a failure.
		boolean ok = getResultCode() == Activity.RESULT_OK;
		// Every action other than DELIVERED is treated as SENT.
		int text = DELIVERED.equals(intent.getAction()) ? (ok ? R.string.pay_sms_delivered : R.string.pay_sms_undelivered)
				: (ok ? R.string.pay_sms_sent : R.string.pay_sms_unsent);
		// The strings take "msg" and "num" as format arguments in that order; a missing extra is
		// formatted as "null".
		Toast.makeText(context, context.getString(text, intent.getStringExtra("msg"), intent.getStringExtra("num")),
				Toast.LENGTH_LONG).show();
	}
}
