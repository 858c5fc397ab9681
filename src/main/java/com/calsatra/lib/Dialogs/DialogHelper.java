/*
 * Builds the app's shared dialogs and messages: an HTML report on a sent SMS, shown as a toast or
 * as an alert, plus info, warning and progress dialogs. The two SMS methods share one private
 * report builder, so both show the same text. The remaining factories only construct dialogs, and
 * callers must call show() themselves.
 */
package com.calsatra.lib.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.format.Time;
import android.widget.Toast;

import com.calsatra.lib.R;

public class DialogHelper {

	/**
	 * Returns HTML rather than plain text, so both callers pass it through Html.fromHtml to turn
	 * the bold and font tags into styled spans.
	 */
	private static String getSMSStatusString(Context context, String number, int promStatus, long timestamp)
	{
		StringBuilder sb = new StringBuilder();		
		// Maps the numeric status to a coloured, bold label. For example, 0 becomes green
		// "delivered", 128 becomes red "failed", and both 20 and 64 produce the queued label.
		switch(promStatus)
		{
		case 0:
			sb.append("<b><font color=\"#52D017\">");
			sb.append(context.getString(R.string.api_message_delivered));
			sb.append("</font></b>");
			break;
		case 10:
			// The neutral statuses use white text below Honeycomb and black text from Honeycomb
			// on.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				sb.append("<b><font color=\"white\">");
			else
				sb.append("<b><font color=\"black\">");
			sb.append(context.getString(R.string.api_message_ssent));
			sb.append("</font></b>");
			break;
		case 20:
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				sb.append("<b><font color=\"white\">");
			else
				sb.append("<b><font color=\"black\">");
			sb.append(context.getString(R.string.api_message_queued));
			sb.append("</font></b>");
			break;
		case 30:
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				sb.append("<b><font color=\"white\">");
			else
				sb.append("<b><font color=\"black\">");
			sb.append(context.getString(R.string.api_message_sending));
			sb.append("</font></b>");
			break;
		case 128:
			sb.append("<b><font color=\"red\">");
			sb.append(context.getString(R.string.api_message_failed));
			sb.append("</font></b>");
			break;
		case 64:
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				sb.append("<b><font color=\"white\">");
			else
				sb.append("<b><font color=\"black\">");
			sb.append(context.getString(R.string.api_message_queued));
			sb.append("</font></b>");
			break;
		// Any other code gets the unknown-status text with no bold or colour markup.
		default:
			sb.append(context.getString(R.string.api_message_status_unknown));
			break;
		}

        String statusDesc = sb.toString();

        // The timestamp is in milliseconds. It is formatted in the device's default time zone as
        // the day of the month, the abbreviated month name, the four-digit year and a 24-hour time
        // with seconds.
        Time t = new Time();
        t.set(timestamp);
        String date = t.format("%e %b %Y, %H:%M:%S");
		
        StringBuilder finalStringBuilder = new StringBuilder();
        // Each resource string is a format pattern with one placeholder. The coloured status
        // markup is placed inside the third one, so its tags survive into the final HTML.
        finalStringBuilder.append(String.format(context.getString(R.string.api_message_sent_to), number));
        finalStringBuilder.append("<br/>");
        finalStringBuilder.append(String.format(context.getString(R.string.api_message_when_sent), date));
        finalStringBuilder.append("<br/>");
        finalStringBuilder.append(String.format(context.getString(R.string.api_message_status), statusDesc));
        String finalString = finalStringBuilder.toString();
        return finalString;
	}

	public static Toast getSMSStatusToast(Context context, int titleResId, int iconResId, String number, int promStatus, long timestamp)
	{
		String report = DialogHelper.getSMSStatusString(context, number, promStatus, timestamp);
		// The toast shows only the report and uses LENGTH_LONG. It is returned unshown.
		Toast toast = Toast.makeText(context, Html.fromHtml(report), Toast.LENGTH_LONG);
		return toast;
	}
	
	public static Dialog getSMSStatusDialog(Context context, int titleResId, int iconResId, String number, int promStatus, long timestamp)
	{
		String report = DialogHelper.getSMSStatusString(context, number, promStatus, timestamp);
		// The neutral OK button has a null listener, so pressing it only closes the alert through
		// the dialog's default button handling.
		AlertDialog.Builder builder = DialogHelper.getAlertDialogBuidler(context)
				.setTitle(titleResId)
				.setMessage(Html.fromHtml(report))
				.setIcon(iconResId)
				.setNeutralButton(android.R.string.ok, null);
		return builder.create();
	}

	public static AlertDialog.Builder getAlertDialogBuidler(Context context)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		return alt_bld;
	}

	public static Dialog getInfoDialog(Context context, int descId)
	{
		return new InfoDialog(context, descId);
	}
	
	public static Dialog getInfoDialog(Context context, String desc)
	{
		return new InfoDialog(context, desc);
	}

	public static Dialog getWarningDialog(Context context, int descId)
	{
		return new WarningDialog(context, descId);
	}
	
	public static Dialog getWarningDialog(Context context, String desc)
	{
		return new WarningDialog(context, desc);
	}
		
	/**
	 * The spinner is indeterminate and cannot be cancelled with Back, so the caller must dismiss
	 * it when the work ends.
	 */
	public static ProgressDialog getProgressDialog(Context context)
	{
		ProgressDialog ret = new ProgressDialog(context);
		ret.setMessage(context.getString(R.string.app_common_please_wait));
		ret.setCancelable(false);
		ret.setIndeterminate(true);
		return ret;
	}
}
