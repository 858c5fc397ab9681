/*
 * Shows an untitled dialog built from the dialog_common layout: an HTML message with an info icon
 * on its left and a button that closes the dialog. Every constructor ends in setView, and the
 * resource-id versions first resolve the id to a string.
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

public class InfoDialog extends Dialog {

    public InfoDialog(Context context, int details_id) {
        this(context, context.getString(details_id));
    }
    
    public InfoDialog(Context context, String details) {
        super(context);
        setView(context, details);
   }

	public InfoDialog(Context context, int theme, int details_id) {
		this(context, theme, context.getString(details_id));
	}

    public InfoDialog(Context context, int theme, String details) {
        super(context, theme);
        setView(context, details);
   }

    
    /**
     * requestWindowFeature must run before setContentView, because Android rejects window feature
     * requests once content has been added.
     */
    private void setView(Context context, String details)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        // Colour 0 is fully transparent, so only the layout's own background is visible around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView dialog_message = (TextView) findViewById(R.id.dialog_message);
        // The details text is parsed as HTML, so markup in the string or resource is rendered
        // rather than shown literally.
        dialog_message.setText(Html.fromHtml(details));
        dialog_message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.m_info, 0, 0, 0);
         
        View btn = findViewById(R.id.dialog_button);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InfoDialog.this.dismiss();
			}
		});
    }
    
}
