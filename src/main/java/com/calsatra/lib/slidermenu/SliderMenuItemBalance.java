/*
 * Slide-menu row showing the balance label. It reads "label: formatted current balance" after user
 * info arrives and reverts to the plain label on logout. A tap opens recharge for registered users
 * or requests login otherwise, then closes the slide holder. The item registers itself with the
 * activity for user-info updates when constructed. The adapter's own notifyDataSetChanged redraws
 * it.
 */
package com.calsatra.lib.slidermenu;

import android.view.View;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.App.CalsatraFragmentSliderMenuActivity;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class SliderMenuItemBalance extends SliderMenuItem implements CalsatraFragmentActivity.UserinfoListener
{
    private CalsatraFragmentSliderMenuActivity mParentActivity;
    private String mBaseLabel;

    public SliderMenuItemBalance(final CalsatraFragmentSliderMenuActivity parentActivity)
    {
        // Passing a null title makes this a regular row rather than a header.
        super(R.drawable.slider_menu_ballance, null, parentActivity.getString(R.string.ui_balance),  new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The registration check is made at tap time, so it reflects the user's
                    // current state.
                    if (parentActivity.getUser_2().isRegistered())
                    {
                        parentActivity.onRecharge();
                    }
                    else
                    {
                        parentActivity.onRequestLogin(null);
                    }

                    // The menu closes after either branch.
                    parentActivity.getSlideHolder().close();
                }
            }
        );

        mParentActivity = parentActivity;
        mBaseLabel = mParentActivity.getString(R.string.ui_balance);

        // Registering here lets the label follow user changes without the menu owner wiring it up.
        mParentActivity.addUserinfoListener(this);
    }

    @Override
    public void onNewUserInfo(CalsatraUser user)
    {
        // Rebuilt from the base label on each update, so repeated updates never stack balances.
        mLabel = new StringBuilder(String.valueOf(mBaseLabel))
            .append(": ")
            .append(user.getBalance().getCurrentFormated())
            .toString();
    }

    @Override
    public void onUserLoggedOut()
    {
        // Drops the balance and restores the plain label.
        mLabel = mBaseLabel;
    }
}
