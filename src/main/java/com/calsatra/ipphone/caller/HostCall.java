/*
 * Sends a number either to the SIP call screen, the system dialer or the call-log service,
 * depending on the call type, the stored settings and the SIP registration state. startCall stores
 * the number and type in fields that the later dialog callbacks and helpers read. The outgoing
 * path shows dialogs and starts activities through the Activity, so it needs the Activity
 * constructor. The missed-call path uses only the context.
 */
package com.calsatra.ipphone.caller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.ServiceCallLog;
import com.calsatra.ipphone.sip.ActCall;
import com.calsatra.ipphone.sip.SipApplication;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

public class HostCall {

	/**
	 * Stays -1 until startCall accepts a type; types below 1 are rejected there.
	 */
	private int mTypeCall = -1;
	private String mNumber = "";
	private Activity activity;
	private Context context;

	NumberSettings numberSet = NumberSettings.getInstance();
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	public HostCall(Activity _activity) {
		this.activity = _activity;
		this.context = activity.getApplicationContext();
	}

	public HostCall(Context _context) {
		this.context = _context;
	}

	/**
	 * A null or empty number, or a type below 1, returns with no effect. Any type other than
	 * OUTGOING_CALL or MISSED_CALL is stored but starts nothing.
	 */
	public void startCall(String number, int typeCall) {
		if (number == null || number.equals("") || typeCall < 1) {
			return;
		}
		mNumber = number;
		mTypeCall = typeCall;

		switch (mTypeCall) {
		case IpPhonePreferences.OUTGOING_CALL:
			outgoingCall();
			break;
		case IpPhonePreferences.MISSED_CALL:
			insertInCallLog();
			break;
		default:
		}

	}

	private void outgoingCall() {
		final SipApplication mApplication = (SipApplication) activity.getApplication();

		// The setting is parsed as an int. 0 means SIP, with a warning when not registered; 1
		// means SIP, falling back silently to GSM; 2 means GSM only. Other values reach the empty
		// default and place no call.
		int switchSipGsm = Integer.parseInt(ipPref.getSettings(context, "SIP_OR_GSM", "0"));

		// not authorized: only GSM calls are possible
		if (ipPref.getSettings(context, "auth_mode", 0) == 0)
			switchSipGsm = 4;

		switch (switchSipGsm) {
		case 1:
			// Mode 1: if SIP is not registered, the call goes to GSM with no prompt.
			if (mApplication.isRegistered())
				startOutgoingSip();
			else
				startOutgoingGsm();
			break;
		case 2:
			startOutgoingGsm();
			break;
		case 0:
			if (mApplication.isRegistered())
				startOutgoingSip();
			else {
				// Mode 0 and unregistered: a dialog offers a GSM call or cancel. The detail row
				// swaps the text for the registration error message and then hides itself.
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
				View view = activity.getLayoutInflater().inflate(R.layout.error_alert_dialog, null);
				final TextView errorMessage = (TextView) view.findViewById(R.id.errorSipRegDialog);
				final LinearLayout llBtnErrorDetail = (LinearLayout) view.findViewById(R.id.llBtnErrorDetail);

				errorMessage.setText(getResString(R.string.now_time_only_gsm));

				llBtnErrorDetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						errorMessage.setText(activity.getResources().getString(R.string.error_reg_sip_message));
						llBtnErrorDetail.setVisibility(View.GONE);
					}
				});
				aBuilder.setView(view);
				aBuilder.setPositiveButton(getResString(R.string.gsm_call), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startOutgoingGsm();
					}
				});

				aBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				aBuilder.show();
			}
			break;
		case 4:
			// Defaults to true. The checkbox stores the inverse of its state, so ticking it makes
			// later unauthorised calls skip this dialog and go straight to GSM.
			if (ipPref.getSettings(context, "noauth_show_error", true)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				View v = activity.getLayoutInflater().inflate(R.layout.dialog_noauth_info, null);
				TextView tvMessage = (TextView) v.findViewById(R.id.tvMessageNoAuth);
				CheckBox chbNoShow = (CheckBox) v.findViewById(R.id.chbMessageNoAuth);

				chbNoShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ipPref.setSettings(context, "noauth_show_error", !isChecked);
					}
				});

				tvMessage.setText(getResString(R.string.message_no_auth_only_gsm));
				builder.setPositiveButton(getResString(R.string.gsm_call), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startOutgoingGsm();
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNeutralButton(getResString(R.string.authorization), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, LoginWindow.class);
						// The activity is started through the application context, which is why
						// the NEW_TASK flag is set.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

					}
				});

				builder.setView(v);
				builder.show();
			} else
				startOutgoingGsm();
			break;
		default:
		}

	}

	private void startOutgoingSip() {
		// Every non-digit is stripped before parsing, so "12.50" becomes 1250 and "-3" becomes 3.
		// A stored balance with no digits at all makes parseInt throw.
		int balance = Integer.parseInt(ipPref.getSettings(context, "Balance", "0").replaceAll("[^0-9]", ""));

		// A balance of zero or less blocks a SIP call unless the number is a service number; GSM
		// is offered instead.
		if (balance <= 0 && !numberSet.isServiceNumber(mNumber)) {
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
			aBuilder.setMessage(R.string.error_balance_null);
			aBuilder.setPositiveButton(R.string.gsm_call, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startOutgoingGsm();
				}
			});

			aBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			aBuilder.show();
		} else {
			Intent intentCallSip = new Intent(activity, ActCall.class);
			intentCallSip.putExtra("number", mNumber);
			intentCallSip.putExtra("typeCall", mTypeCall);
			activity.startActivity(intentCallSip);
		}

	}

	private void startOutgoingGsm() {

		// Service numbers are never passed to the dialer. ACTION_CALL dials at once, without the
		// dialer screen.
		if (!numberSet.isServiceNumber(mNumber)) {
			Intent intentCallGsm = new Intent(Intent.ACTION_CALL);
			intentCallGsm.setData(Uri.parse("tel:" + mNumber));
			activity.startActivity(intentCallGsm);
		} else
			Toast.makeText(context, getResString(R.string.error_call_service_number_gsm), Toast.LENGTH_LONG).show();
	}

	private void insertInCallLog() {
		// Hands the number and type to ServiceCallLog on a new thread, tagged as a SIP call event.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Intent serviceCallLog = new Intent(context, ServiceCallLog.class);
				serviceCallLog.putExtra("number", mNumber);
				serviceCallLog.putExtra("typeCall", mTypeCall);
				serviceCallLog.putExtra("typeEvent", DatabaseHelper.TYPE_EVENT_CALL_SIP);
				context.startService(serviceCallLog);
			}
		}).start();

	}

	private String getResString(int resId) {
		return context.getResources().getString(resId);
	}

}
