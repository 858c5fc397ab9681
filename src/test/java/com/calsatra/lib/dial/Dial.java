package com.calsatra.lib.dial;

import com.calsatra.testing.PhoneBook;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.Dialer.DialerFragment;
import com.calsatra.lib.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Starts the library's example host on its dial pad, with the phone's permissions and providers. */
final class Dial {
    private Dial() {
    }

    /** Grants the permissions and registers an empty call log and address book; fill them before start(). */
    static void prepare() throws Exception {
        // The server is started before any activity exists, so the host's first requests reach it.
        stubserver.StubServer.start();
        // These are granted before start() builds the host, which would otherwise run without
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        PhoneBook.install();
    }

    static ExampleHostActivity start() {
        // setup() runs create, start and resume. visible() attaches the window so clicks and
        // layout work.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible().get();
        idle();
        // an unregistered user first gets the user info screen above the dial pad: Back returns to it
        while (!(host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame) instanceof DialerFragment)) {
            host.onBackPressed();
            idle();
        }
        return host;
    }

    static void idle() {
        // This runs the main-looper tasks due now. It does not wait for work on background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view in the tree that shows this text, or null. */
    static View find(View root, String text) {
        // The search is depth-first and returns the first match in child order. The text must
        // match whole, and text must not be null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
