/*
 * Runs the app's launch under Robolectric. StartActivity is set up, the intent it asks to start is
 * captured, and MainActivity is built from that intent. The main looper is then drained, and the
 * decor view is handed to Screen.show under "app-start". The server and the phone book are
 * prepared before any activity exists.
 */
package com.calsatra.ipphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calsatra.ipphone.fragments.StartActivity;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The phone app's start (README): StartActivity, then the first screen it opens, printed and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start();
        PhoneBook.install(); // the device's contacts, which the phone tabs read
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Under Robolectric the started intent is only recorded, not run, so MainActivity is built
        // by hand from that same intent to keep whatever it carries.
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // This runs the tasks posted during setup, so the view tree is settled before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Screen.show("app-start", main.getWindow().getDecorView());
    }
}
