/*
 * Listens for phone-state broadcasts and, when the reported telephony state is idle, starts
 * ServiceCallLog with the GSM call event code as its typeEvent extra.
 */
package com.calsatra.ipphone.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class BroadcastCallLog extends BroadcastReceiver {
	String phone_state;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Intent serviceCallLog = new Intent(context, ServiceCallLog.class);
			serviceCallLog.putExtra("typeEvent", DatabaseHelper.TYPE_EVENT_CALL_GSM);
			// The null check skips broadcasts without a state extra; ringing and off-hook states
			// build the intent but never start the service.
			if (phone_state != null && phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				context.startService(serviceCallLog);
		}
	}
}
