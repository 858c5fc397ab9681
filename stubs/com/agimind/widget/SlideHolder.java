// Stands in for com.agimind.widget.SlideHolder (the agimind sliding menu library): a small sliding menu panel.
// Child 0 is the menu, child 1 the content; when opened the content is shifted right by the menu's width and a
// tap on the uncovered content closes the menu.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    private boolean mOpened = false;
    private int mMenuWidth = 0;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isOpened() {
        return mOpened;
    }

    /** Returns true when the menu was closed and is now open. */
    public boolean open() {
        if (mOpened) return false;
        mOpened = true;
        // Jumps open with no slide animation. The agimind SlideHolder animates open() and has
        // openImmediately() for an instant change.
        apply();
        return true;
    }

    /** Returns true when the menu was open and is now closed. */
    public boolean close() {
        if (!mOpened) return false;
        mOpened = false;
        apply();
        return true;
    }

    public void toggle() {
        if (mOpened) close(); else open();
    }

    private void apply() {
        View menu = getChildAt(0);
        if (menu != null) menu.setVisibility(mOpened ? View.VISIBLE : View.INVISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getChildAt(0);
        if (menu != null) menu.setVisibility(mOpened ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View menu = getChildAt(0);
        View content = getChildAt(1);
        if (menu != null) {
            int lpWidth = menu.getLayoutParams() == null ? 0 : menu.getLayoutParams().width;
            mMenuWidth = lpWidth > 0 ? Math.min(lpWidth, width) : width * 4 / 5;
            menu.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View menu = getChildAt(0);
        View content = getChildAt(1);
        int height = b - t;
        if (menu != null) menu.layout(0, 0, mMenuWidth, height);
        if (content != null) {
            int shift = mOpened ? mMenuWidth : 0;
            content.layout(shift, 0, shift + (r - l), height);
        }
    }

    /** While open, touches on the shifted content only close the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mOpened && ev.getX() >= mMenuWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOpened && ev.getX() >= mMenuWidth) {
            if (ev.getAction() == MotionEvent.ACTION_UP) close();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
