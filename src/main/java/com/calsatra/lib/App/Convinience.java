/*
 * Static helpers that query the device's telephony support and its own line number, and wire a
 * button that asks the user to confirm and then texts the current user's credentials in an
 * "#addnum" command to an authorization number. The number checks chain: getMobileNumber calls
 * isMobileNumberAvailable, which calls hasTelephony. Each returns early with false or an empty
 * string as soon as a step fails. The button handler reaches the activity and user through the
 * ActivityGetter at click time, not when the listener is set.
 */
package com.calsatra.lib.App;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

import java.util.List;

public final class Convinience {

	/**
	 * Fallback destination used when the supplied number list is empty.
	 */
	private static final String sPreNumber = "+15550000000";
	
	private Convinience() {}

	public static boolean hasTelephony(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}

		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isMobileNumberAvailable(Context context) {
		if (!hasTelephony(context)) {
			return false;
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return false;
		}

		String mobile = telephonyManager.getLine1Number();
		// A null or zero-length line number counts as unavailable.
		return !(mobile == null || mobile.length() == 0);
	}

	public static String getMobileNumber(Context context) {
		if (!isMobileNumberAvailable(context)) {
			// Returns an empty string, never null, when no number can be read.
			return "";
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}
	
	
	/**
	 * Lets the button helper fetch the hosting activity lazily, when the user clicks.
	 */
	public interface ActivityGetter {
		CalsatraFragmentActivity getParentActivity();
	}
	
	public interface SliderActivityGetter extends ActivityGetter {
		CalsatraFragmentSliderMenuActivity getParentSliderActivity();
	}
	
	
	public static void setAuthMobileButton (final ActivityGetter getter, View buttonView, final List<String> smsNumbers) {
		
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String number;
				if (!smsNumbers.isEmpty()) {
					// Keeps only the part before the first comma of the first entry, so "A,B,C"
					// becomes "A"; later list entries are ignored.
					number = smsNumbers.get(0).replaceFirst(",.*", "");
				} else {
					number = sPreNumber;
				}

				AlertDialog.Builder builder = DialogHelper.getAlertDialogBuidler(getter.getParentActivity());
				builder.setTitle(R.string.settings_authorize_number_title_2)
						.setMessage(getter.getParentActivity().getString(R.string.settings_authorize_number_confirmation, number))
						.setPositiveButton(R.string.settings_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								String message = String.format("#addnum %s %s", getter.getParentActivity().getUser_2().getUsername(), getter.getParentActivity().getUser_2().getPassword());

								Intent SMSInfoSent = new Intent(getter.getParentActivity().getSmsAuthSendIntentId());
								// Limits the broadcast to this app's own package, so only its
								// receivers get the send result.
								SMSInfoSent.setPackage(getter.getParentActivity().getPackageName());
								SMSInfoSent.putExtra("msg", message);
								SMSInfoSent.putExtra("num", number);
								// FLAG_CANCEL_CURRENT drops any earlier matching pending intent so
								// the new message and number extras are the ones delivered;
								// FLAG_IMMUTABLE keeps receivers from altering them.
								PendingIntent sentPI = PendingIntent.getBroadcast(getter.getParentActivity(), 0, SMSInfoSent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

								Intent SMSInfoDelivered = new Intent(getter.getParentActivity().getSmsAuthDeliveredIntentId());
								SMSInfoDelivered.setPackage(getter.getParentActivity().getPackageName());
								SMSInfoDelivered.putExtra("msg", message);
								SMSInfoDelivered.putExtra("num", number);
								PendingIntent deliveredPI = PendingIntent.getBroadcast(getter.getParentActivity(), 0, SMSInfoDelivered, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

								// Sends one text; the sent and delivered intents fire later with
								// the message and number attached.
								SmsManager.getDefault().sendTextMessage(number, null, message, sentPI, deliveredPI);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}

						});
				builder.create().show();
			}
		});		
	}
}
