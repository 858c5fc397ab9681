/*
 * Reacts to both the SMS-received and SMS-sent broadcasts by asking NumberSettings to refresh its
 * SMS data after a delay.
 */
package com.calsatra.ipphone.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calsatra.ipphone.caller.NumberSettings;

public class SMSReceiver extends BroadcastReceiver {

    Context mContext;
    NumberSettings mSettings = NumberSettings.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            refreshSms();
        } else  if (intent.getAction().equals("android.provider.Telephony.SMS_SENT")) {
            refreshSms();
        }
    }

    private void refreshSms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the five-second wait does not block onReceive; it uses
                // the context that the latest broadcast saved in mContext.
                SystemClock.sleep(5000);
                mSettings.updateSms(mContext);

            }
        }).start();
    }
}
