package com.calsatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The library's example host's start (README): the host activity's first screen, printed and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibStart {
    @Test
    public void start() throws Exception {
        // The stub server is started first so the activity's first requests are answered.
        StubServer.start();
        PhoneBook.install(); // the device's call log and contacts, which the dialer reads
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible().get();
        // Twenty rounds of running main-looper work, then sleeping 100 ms. That gives background
        // work about two seconds to post its results before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Screen.show("lib-start", host.getWindow().getDecorView());
    }
}
