/*
 * Handles the sent report for a payment SMS and shows a long toast saying whether it was sent,
 * using the "msg" and "num" extras.
 */
package com.calsatra.lib.Billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calsatra.lib.R;

public class PaymentSMSSentBR extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (getResultCode())
		{
		case Activity.RESULT_OK:
			Toast.makeText(
					context,
					String.format(context.getString(R.string.pay_sms_sent), intent.getExtras().getString("msg"), intent.getExtras().getString("num")),
					Toast.LENGTH_LONG).show();   
			break;
		// These two result codes only write an error log and show no toast.
		case 133404:
		case 133179:
			Log.e("HTC LOVES YOU", "wob wob wob");
			break;
		// Any result code other than RESULT_OK and the two above is reported as unsent.
		default:
			Toast.makeText(
					context,
					String.format(context.getString(R.string.pay_sms_unsent), intent.getExtras().getString("msg"), intent.getExtras().getString("num")),
					Toast.LENGTH_LONG).show();
			break;
		}


	}

}
