/*
 * Slide-menu row for notifications. It shows a plain title and icon, and when notifications exist,
 * shows the count, a "new" word and a different icon. NotificationsManager calls
 * onNotificationsChanged, which rewrites the protected label and icon fields that the adapter
 * reads on its next redraw. The activity is held only through a weak reference, used to look up
 * the singular or plural word. A tap displays the notifications and closes the slide holder.
 */
package com.calsatra.lib.slidermenu;

import android.content.Context;
import android.view.View;

import com.calsatra.lib.App.CalsatraFragmentSliderMenuActivity;
import com.calsatra.lib.App.NotificationsManager;
import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

public class SliderMenuItemNotification extends SliderMenuItem implements NotificationsManager.Observer
{
    private WeakReference<Context> mContextRef;
    private String mBaseLabel;
    private int mBaseIconResId;

    public SliderMenuItemNotification(final CalsatraFragmentSliderMenuActivity parentActivity)
    {
        // The icon and label passed here are replaced just below by the notification title and
        // icon.
        super(0, null, parentActivity.getString(R.string.ui_balance),  new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    parentActivity.displayNotifications();
                    parentActivity.getSlideHolder().close();
                }
            }
        );

        // Held weakly so this item does not keep the activity alive.
        mContextRef = new WeakReference<Context>(parentActivity);
        mBaseLabel = parentActivity.getString(R.string.notifications_menu_title);
        mLabel = mBaseLabel;

        mBaseIconResId = R.drawable.slider_menu_notification;
        mIconResId = mBaseIconResId;
    }

    @Override
    public void onNotificationsChanged(NotificationsManager manager)
    {
        if (!manager.isEmpty())
        {
            StringBuilder sb = new StringBuilder();

            sb.append(mBaseLabel);
            // The count is the size of the manager's full list.
            int count = manager.getAll().size();
            sb.append(": ");
            sb.append(count);
            sb.append(" ");

            Context context = mContextRef.get();

            if (context != null)
            {
                // Singular form for counts ending in 1 but not in 11: 1, 21 and 91 take it; 11,
                // 111, 2 and 5 do not.
                if (count%10 == 1 && count%100 != 11)
                {
                    // 1 new - 91 new
                    sb.append(context.getString(R.string.notifications_new_1));
                }
                else
                {
                    // 5 new - 2 new - 11 new
                    sb.append(context.getString(R.string.notifications_new_x));
                }
            }
            else
            {
                // No context - fall back to plain 'new'
                sb.append("new");
            }


            // Example: with 21 notifications the label is the title, then ": 21 ", then the
            // singular string, because 21 % 10 is 1 and 21 % 100 is 21.
            mLabel = sb.toString();
            // The alternate icon marks that notifications are pending.
            mIconResId = R.drawable.slider_menu_notification_new;
        }
        else
        {
            // When the manager is empty, label and icon both go back to the values set in the
            // constructor.
            mLabel = mBaseLabel;
            mIconResId = mBaseIconResId;
        }
    }
}
