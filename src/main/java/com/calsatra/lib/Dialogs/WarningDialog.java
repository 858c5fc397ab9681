/*
 * Shows a warning message as HTML, with a warning icon and one button, in an untitled dialog with
 * a transparent window background. The text comes from a string or a string resource, with or
 * without a theme, and every constructor ends in setView. The button dismisses the dialog and then
 * calls extraAction, which does nothing here and can be overridden to act after dismissal.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calsatra.lib.R;

public class WarningDialog extends Dialog {

	public WarningDialog(Context context, int detailsId) {
		this(context, context.getString(detailsId));
	}

	public WarningDialog(Context context, String details) {
		super(context);
		setView(context, details);
	}

	public WarningDialog(Context context, int theme, int detailsId) {
		this(context, theme, context.getString(detailsId));
	}

	public WarningDialog(Context context, int theme, String details) {
		super(context, theme);
		setView(context, details);
	}

	private void setView(Context context, String details) {
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView dialog_message = (TextView) findViewById(R.id.dialog_message);
		// The details are parsed as HTML, so tags such as bold render, and a literal '<' or '&'
		// has to be escaped.
		dialog_message.setText(Html.fromHtml(details));
		dialog_message.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.m_warning, 0, 0, 0);

		findViewById(R.id.dialog_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						extraAction();
					}
				});
	}

	protected void extraAction() {
	}
}
