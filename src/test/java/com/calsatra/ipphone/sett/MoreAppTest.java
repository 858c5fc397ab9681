/*
 * Opens drawer row 12, the page of other apps, and checks its slide flipper: the third-slide
 * button, swipes on the page, and the install button that starts a store link. Touches go to the
 * fragment's root view near its bottom edge. The last step turns on activity checking, so the
 * store link cannot be resolved and the flipper must stay where it was.
 */
package com.calsatra.ipphone.sett;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.calsatra.ipphone.navigationdrawer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calsatra.ipphone.sipua.R;

/** The page of the maker's other apps. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppTest {
    /** A touch on the empty lower part of the page (the galleries and buttons take their own). */
    private static void touch(View v, int action, float x) {
        // Down and up share one timestamp, and y stays 5 px above the bottom edge, so only x
        // differs between the two events.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() - 5, 0));
    }

    @Test
    public void slidesMoveAndInstallOpensTheStorePage() {
        MainActivity main = Fixtures.mainAt(12);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewflipper);
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.gallery4)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.slide1).getVisibility());

        // The third slide button shows child index 2. slide1 becomes hidden while slide3 is
        // visible.
        main.findViewById(R.id.ivSlideBtn3).performClick();
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, main.findViewById(R.id.slide3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.slide1).getVisibility());

        // a finger moved 150 px to the left shows the next app, 50 px changes nothing
        View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Moving from x 300 to 150 is 150 px to the left and advances from child 2 to 3. Moving
        // from 300 to 250 is only 50 px, so slide4 stays shown.
        touch(page, MotionEvent.ACTION_DOWN, 300);
        touch(page, MotionEvent.ACTION_UP, 150);
        assertEquals(3, flipper.getDisplayedChild());
        touch(page, MotionEvent.ACTION_DOWN, 300);
        touch(page, MotionEvent.ACTION_UP, 250);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slide4).getVisibility());

        main.findViewById(R.id.installIpSms).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=Calsatra.SMSSender", store.getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // flipper must stay on child 3.
        shadowOf(main.getApplication()).checkActivities(true); // no app here opens market links
        main.findViewById(R.id.installIpSms).performClick();
        assertEquals(3, flipper.getDisplayedChild());
    }
}
