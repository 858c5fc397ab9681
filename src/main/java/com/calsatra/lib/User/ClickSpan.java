package com.calsatra.lib.User;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable part of a TextView's text that calls a plain listener.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private final OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onClick();
		}
	}

	/**
	 * Makes the first occurrence of linkText in the view's text clickable. Does nothing if the
	 * text does not contain it.
	 */
	public static void clickify(TextView view, String linkText, OnClickListener listener) {
		CharSequence text = view.getText();
		// Only the first occurrence in the plain text is found. linkText must not be null, and an
		// empty one matches at 0 with an empty span.
		int start = text.toString().indexOf(linkText);
		if (start < 0) {
			return;
		}
		// The new SpannableString keeps the spans already on the text, so repeated calls on one
		// view add their links together.
		SpannableString s = new SpannableString(text);
		s.setSpan(new ClickSpan(listener), start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(s);
		// Without LinkMovementMethod the span receives no clicks.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
