/*
 * Describes one slide-menu entry: an item with a title acts as a header, and otherwise it is an
 * icon with a label and an optional click action. The Builder collects the parts and turns string
 * resource ids into text through its context at the moment they are set. Subclasses change the
 * protected label and icon fields directly to show live state, and the adapter reads them each
 * time it binds a row.
 */
package com.calsatra.lib.slidermenu;

import android.content.Context;
import android.view.View;

public class SliderMenuItem
{
    /**
     * Being non-null is what makes the item a header.
     */
    private String mTitle = null;
    protected String mLabel = null;
    private View.OnClickListener mOnClickListener = null;
    protected int mIconResId;

    protected SliderMenuItem(int iconResID, String title, String label, View.OnClickListener onClick)
    {
        mIconResId = iconResID;
        mTitle = title;
        mLabel = label;
        mOnClickListener = onClick;
    }

    public int getIconResId()
    {
        return mIconResId;
    }

    public boolean hasTitle()
    {
        return mTitle != null;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getLabel()
    {
        return mLabel;
    }

    /**
     * Passes a null view to the listener, so listeners used through this overload must not rely on
     * the view.
     */
    public boolean onClick()
    {
        return onClick(null);
    }

    /**
     * Returns false when no listener is set, so the caller can tell that nothing ran.
     */
    public boolean onClick(View view)
    {
        boolean handled = false;

        if (mOnClickListener != null)
        {
            mOnClickListener.onClick(view);

            handled = true;
        }

        return handled;
    }

    public static class Builder
    {
        private int mIconResId;
        private String mTitle = null;
        private String mLabel = null;
        private View.OnClickListener mOnClickListener = null;
        private Context mContext;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setIconResID(int iconResID)
        {
            mIconResId = iconResID;

            return this;
        }

        public Builder setTitleResID(int titleResID)
        {
            // The string is looked up immediately, so the item keeps the text it got at this
            // point.
            return setTitle(mContext.getString(titleResID));
        }

        public Builder setTitle(String title)
        {
            mTitle = title;

            return this;
        }

        public Builder setLabelResID(int labelResID)
        {
            return setLabel(mContext.getString(labelResID));
        }

        public Builder setLabel(String label)
        {
            mLabel = label;

            return this;
        }

        public Builder setOnClick(View.OnClickListener onClick)
        {
            mOnClickListener = onClick;

            return this;
        }

        /**
         * Unset fields keep their defaults: icon 0, and title, label and listener null. Setting a
         * title makes the item a header even when a label is also set.
         */
        public SliderMenuItem build()
        {
            return new SliderMenuItem(mIconResId, mTitle, mLabel, mOnClickListener);
        }
    }
}
