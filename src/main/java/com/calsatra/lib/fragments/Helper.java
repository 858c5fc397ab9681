/*
 * Sets a typeface on one view found by id under a root view; the view is cast to TextView.
 */
package com.calsatra.lib.fragments;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public final class Helper {

	private Helper() {}

	public static void applyTypefaceToTextView(View rootView, int textViewId, Typeface tf) {
		TextView tv = (TextView) rootView.findViewById(textViewId);
		tv.setTypeface(tf);
	}
}
