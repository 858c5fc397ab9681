package com.calsatra.lib.Dialer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialer's number field. It is filled from the dial pad, so it never opens the soft keyboard,
 * and it always keeps a cursor, so a key press always has a place to go (the end by default).
 * A touch first asks the listener whether the field may handle it.
 */
public class NumberEdit extends EditText {

	public interface OnNumberEditClickListener {
		boolean numberEditShouldContinue(NumberEdit e);
	}

	private OnNumberEditClickListener mListener;
	// set when the listener refused a touch: the rest of that gesture is swallowed
	private boolean mSwallowGesture = false;

	public NumberEdit(Context context) {
		super(context);
		init();
	}

	public NumberEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setShowSoftInputOnFocus(false);
		setCursorVisible(true);
		// The field starts with a cursor at the end of any initial text.
		keepSelection();
	}

	public void setOnNumberEditClickListener(OnNumberEditClickListener listener) {
		mListener = listener;
	}

	/** Text colour; the selection highlight is a translucent shade of it. */
	public void setColor(int color) {
		setTextColor(color);
		setHighlightColor(Color.argb(0x55, Color.red(color), Color.green(color), Color.blue(color)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The listener is asked once per gesture, on the first touch down; the answer holds
			// until that gesture ends.
			mSwallowGesture = mListener != null && !mListener.numberEditShouldContinue(this);
		}
		if (mSwallowGesture) {
			// An up or a cancel ends the swallowed gesture, so the next touch down asks the
			// listener again.
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				mSwallowGesture = false;
			}
			// Returning true without calling super consumes the event, so a refused touch neither
			// moves the cursor nor changes the text.
			return true;
		}
		boolean result = super.onTouchEvent(event);
		// The keyboard is hidden after every handled touch, and the cursor is put back if the
		// touch left none.
		hideKeyboard();
		keepSelection();
		return result;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		keepSelection();
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// A negative start means there is no cursor. Calling setSelection comes back here with a
		// valid start, so this does not loop.
		if (selStart < 0) keepSelection();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hideKeyboard();
		keepSelection();
	}

	/** Puts the cursor at the end when the text has none. */
	private void keepSelection() {
		if (getText() != null && getSelectionStart() < 0) {
			setSelection(getText().length());
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
