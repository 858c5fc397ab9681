/*
 * Draws a control key in one of two modes, chosen by the last setter call: a drawable or a big
 * text fills the area above a one-line title. Sizes come from the content height on every onDraw.
 * A single state-aware colour is used for the title and the big text, and as a tint on the image.
 */
package com.calsatra.lib.Dialer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * A control key beside the dial pad: an image or a big label (e.g. "$") over a small title.
 * The text colour also tints the image, which is drawn white.
 */
public class DialerControlButton extends View {

	private Drawable mImage;
	/**
	 * After either setter, at most one of mImage and mBigLabel is non-null. With neither set, only
	 * the title is drawn.
	 */
	private String mBigLabel;
	private String mTitle = "";
	private ColorStateList mTextColor = ColorStateList.valueOf(Color.BLACK);
	private final TextPaint mBigPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public DialerControlButton(Context context) {
		this(context, null);
	}

	public DialerControlButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialerControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBigPaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
		setFocusable(true);
	}

	/** Shows the drawable with the title below it; replaces a big label. */
	public void setButtonImage(int drawableRes, int titleStringRes) {
		// mutate gives this view its own drawable state, so the colour filter set in onDraw does
		// not tint other users of the same resource.
		mImage = getResources().getDrawable(drawableRes).mutate();
		mBigLabel = null;
		mTitle = getContext().getString(titleStringRes);
		invalidate();
	}

	/** Shows the big label with the title below it; replaces an image. */
	public void setButtonLabel(String bigLabel, int titleStringRes) {
		mBigLabel = bigLabel;
		mImage = null;
		mTitle = getContext().getString(titleStringRes);
		invalidate();
	}

	public void setTextColor(ColorStateList colors) {
		if (colors != null) mTextColor = colors;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = resolveSize((int) (72 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize((int) (56 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int w = getWidth() - left - getPaddingRight();
		int h = getHeight() - top - getPaddingBottom();
		int color = mTextColor.getColorForState(getDrawableState(), mTextColor.getDefaultColor());
		float cx = left + w / 2f;

		mTitlePaint.setTextSize(Math.min(h * 0.2f, 13 * density));
		mTitlePaint.setColor(color);
		Paint.FontMetrics tfm = mTitlePaint.getFontMetrics();
		// An empty title takes no height, which leaves the whole content area to the upper part.
		float titleH = mTitle.length() > 0 ? tfm.descent - tfm.ascent : 0;
		// the upper part, above the title, holds the image or the big label
		float upperH = h - titleH;

		if (mImage != null) {
			// A drawable without an intrinsic size, such as a plain colour, is sized as a square
			// with the upper part's height.
			int iw = mImage.getIntrinsicWidth() > 0 ? mImage.getIntrinsicWidth() : (int) upperH;
			int ih = mImage.getIntrinsicHeight() > 0 ? mImage.getIntrinsicHeight() : (int) upperH;
			// Shrinks the image to fit the width and 80% of the upper height, but never enlarges
			// it. A 48 by 48 px icon with w = 144 and upperH = 90 gets min(1, min(3, 1.5)) = 1.
			float scale = Math.min(1f, Math.min(w / (float) iw, upperH * 0.8f / ih));
			int sw = (int) (iw * scale);
			int sh = (int) (ih * scale);
			int il = (int) (cx - sw / 2f);
			int it = (int) (top + (upperH - sh) / 2f);
			mImage.setBounds(il, it, il + sw, it + sh);
			// SRC_ATOP replaces the colour of the image's visible pixels and keeps their alpha, so
			// a white image takes the text colour exactly.
			mImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			mImage.draw(canvas);
		} else if (mBigLabel != null) {
			mBigPaint.setTextSize(Math.min(upperH * 0.7f, 30 * density));
			mBigPaint.setColor(color);
			Paint.FontMetrics bfm = mBigPaint.getFontMetrics();
			// Centres the big label's line height in the upper part. Subtracting the negative
			// ascent then turns that top into a baseline.
			float y = top + (upperH - (bfm.descent - bfm.ascent)) / 2f - bfm.ascent;
			canvas.drawText(mBigLabel, cx, y, mBigPaint);
		}
		if (titleH > 0) {
			// The title is cut with an ellipsis at the end when it is wider than the content, and
			// its baseline sits just below the upper part.
			canvas.drawText(TextUtils.ellipsize(mTitle, mTitlePaint, w, TextUtils.TruncateAt.END).toString(), cx, top + upperH - tfm.ascent, mTitlePaint);
		}
	}
}
