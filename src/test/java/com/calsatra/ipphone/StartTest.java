/*
 * Checks the launch hand-off. StartActivity must start MainActivity. That screen must have a
 * 13-row drawer and FragmentPhoneMain in its content frame. Its pager must hold three pages, with
 * page 0 selected and the action bar showing the call log's title.
 */
package com.calsatra.ipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.calsatra.ipphone.fragments.FragmentPhoneMain;
import com.calsatra.ipphone.fragments.StartActivity;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.testing.PhoneBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calsatra.ipphone.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensMainWithDrawerAndPhoneTabs() {
        PhoneBook.install(); // the device's contacts, which the phone tabs read
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // getNextStartedActivity removes the recorded intent, so this is the first activity
        // StartActivity asked for.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Fragment transactions and pager setup posted during setup have to run before the
        // fragment and the pager can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The count covers every drawer row, including position 0, which AccountTest builds as the
        // account header.
        assertEquals(13, drawer.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPhoneMain);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem()); // the call log, under its own title
        assertEquals(main.getString(R.string.menu_callog), main.getActionBar().getTitle().toString());
    }
}
