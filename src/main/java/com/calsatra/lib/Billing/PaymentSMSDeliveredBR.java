/*
 * Handles the delivery report for a payment SMS and shows a long toast saying whether it arrived.
 * The toast text uses the "msg" and "num" extras of the intent.
 */
package com.calsatra.lib.Billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calsatra.lib.R;

public class PaymentSMSDeliveredBR extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// The result code is the one set by whoever sent this broadcast; RESULT_OK counts as
		// delivered and any other code as undelivered. Both branches read extras, so the intent
		// must carry them.
		switch (getResultCode()) {
        case Activity.RESULT_OK:
        {
        	Toast.makeText(
        			context,
        			String.format(context.getString(R.string.pay_sms_delivered), 
        					intent.getExtras().getString("msg"), 
        					intent.getExtras().getString("num")), Toast.LENGTH_LONG).show();        	
        	break;
        }
        default:
        {
        	Toast.makeText(
        			context,
        			String.format(context.getString(R.string.pay_sms_undelivered), 
        					intent.getExtras().getString("msg"), 
        					intent.getExtras().getString("num")), Toast.LENGTH_LONG).show();
        }
        	break;
        }
	}

}
