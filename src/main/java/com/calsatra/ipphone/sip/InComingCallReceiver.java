/*
 * Hands incoming SIP call broadcasts to the application object to answer, and ignores other
 * intents.
 */
package com.calsatra.ipphone.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipManager;

public class InComingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SipManager.isIncomingCallIntent(intent)) {
			// The cast only succeeds when the receiving context is the SipApplication itself.
			SipApplication mApplication = (SipApplication) context;
            mApplication.sipAnswerIncomingCall(intent);
		}
	}
}
