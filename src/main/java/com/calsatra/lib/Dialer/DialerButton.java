package com.calsatra.lib.Dialer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.calsatra.lib.R;

/**
 * A dial pad key: a big title (the text it types, e.g. "2") over a small label (its letters,
 * e.g. "ABC"), both from the XML attributes. A click reports both to the listener; long clicks
 * take the normal View path.
 */
public class DialerButton extends View {

	public interface OnDialerClickListener {
		void onDialerClickListener(DialerButton b, String title, String label);
	}

	/**
	 * Empty defaults keep nulls out of onDraw and the listener when the XML gives no text.
	 */
	private String mTitle = "";
	private String mLabel = "";
	/**
	 * These are state lists, so the colour can differ when the key is pressed or focused.
	 * getColorForState picks the current one in onDraw.
	 */
	private ColorStateList mTitleColor = ColorStateList.valueOf(Color.BLACK);
	private ColorStateList mLabelColor = ColorStateList.valueOf(Color.GRAY);
	private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private OnDialerClickListener mListener;

	public DialerButton(Context context) {
		this(context, null);
	}

	public DialerButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialerButton, defStyle, 0);
			String title = a.getString(R.styleable.DialerButton_title);
			String label = a.getString(R.styleable.DialerButton_label);
			a.recycle();
			if (title != null) mTitle = title;
			if (label != null) mLabel = label;
		}
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		mLabelPaint.setTextAlign(Paint.Align.CENTER);
		// Clickable and focusable, so touch and key presses reach performClick.
		setClickable(true);
		setLongClickable(true);
		setFocusable(true);
	}

	public void setOnDialerClickListener(OnDialerClickListener listener) {
		mListener = listener;
	}

	public void setTitleColor(ColorStateList colors) {
		// A null list keeps the current colour, and the view is redrawn either way.
		if (colors != null) mTitleColor = colors;
		invalidate();
	}

	public void setLabelColor(ColorStateList colors) {
		if (colors != null) mLabelColor = colors;
		invalidate();
	}

	@Override
	public boolean performClick() {
		// super.performClick runs any plain OnClickListener. The click counts as handled when
		// either that listener or the dialer listener ran.
		boolean handled = super.performClick();
		if (mListener != null) {
			mListener.onDialerClickListener(this, mTitle, mLabel);
			handled = true;
		}
		return handled;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so the colour for the new pressed or focused state is applied.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 72 by 56 dp plus padding, and resolveSize lets an exact or at-most parent spec
		// override this. At density 2 with no padding, that is 144 by 112 px.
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
		int[] state = getDrawableState();

		// the title takes about half the height, the label a fifth, both capped for big keys
		mTitlePaint.setTextSize(Math.min(h * 0.5f, 34 * density));
		// For h = 112 px at density 2, the title is min(56, 68) = 56 px and the label is min(22.4,
		// 26) = 22.4 px.
		mLabelPaint.setTextSize(Math.min(h * 0.2f, 13 * density));
		mTitlePaint.setColor(mTitleColor.getColorForState(state, mTitleColor.getDefaultColor()));
		mLabelPaint.setColor(mLabelColor.getColorForState(state, mLabelColor.getDefaultColor()));

		Paint.FontMetrics tfm = mTitlePaint.getFontMetrics();
		Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
		float titleH = tfm.descent - tfm.ascent;
		// An empty label takes no height, so the title alone is centred.
		float labelH = mLabel.length() > 0 ? lfm.descent - lfm.ascent : 0;
		// y is the top of the title-plus-label block centred in the content area. Ascent is
		// negative, so subtracting it turns that top into a baseline.
		float y = top + (h - titleH - labelH) / 2f;
		float cx = left + w / 2f;
		canvas.drawText(mTitle, cx, y - tfm.ascent, mTitlePaint);
		if (labelH > 0) {
			canvas.drawText(mLabel, cx, y + titleH - lfm.ascent, mLabelPaint);
		}
	}
}
