package com.calsatra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: the app's network work runs on its own threads. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        until("condition", condition);
    }

    /** Fails after 20 s, naming what was awaited and the latest dialog. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first lets posted main-thread work run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                Dialog d = ShadowDialog.getLatestDialog();
                // The latest dialog often says why: its class, whether it still shows, and its
                // texts.
                throw new AssertionError("timed out: " + what + "; latest dialog " + (d == null ? null
                        : d.getClass().getName() + " " + d.isShowing() + " " + Screen.texts(d.getWindow().getDecorView())));
            }
            try {
                // This gives the other threads time to work: about a thousand checks over the 20
                // s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
