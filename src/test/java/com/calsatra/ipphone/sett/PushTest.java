/*
 * Delivers push messages to the app as a broadcast that starts GCMIntentService, then runs that
 * service by hand. The missed-call test follows the path to a ServiceCallLog row and to a
 * notification whose tap reopens the start screen. The second test checks that the start screen
 * asks for a push registration id only when logged in, and that the test page shows that id.
 * Started services queue up on the application shadow, so each step drains or takes the next one
 * before reading results.
 */
package com.calsatra.ipphone.sett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.calsatra.ipphone.fragments.StartActivity;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.GCMIntentService;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.ServiceCallLog;
import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import calsatra.ipphone.sipua.R;

/** Push messages and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final IpPhonePreferences pref = IpPhonePreferences.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a push message as the push service does and runs the service the receiver starts. */
    private void push(String... extras) {
        while (shadowOf(app).getNextStartedService() != null) ; // those the app's own start began
        // The app's package is the category, so the broadcast reaches the app's receiver for this
        // action.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras must come as an even number of strings, in key, value pairs.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        Fixtures.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so that work is done when push
        // returns, except for anything the service starts in turn.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void missedCallPushIsLoggedAndNotified() throws Exception {
        PhoneBook.install();
        ShadowApplication shadowApp = shadowOf(app);
        // a call message without an event is not a missed call
        push("service", "call");
        // A call push without an event must post no notification at all.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());

        // The details JSON carries the caller as ani, the dialled number as did, and a time text.
        // The caller's number 89165550101 is expected in the log as +79165550101.
        push("service", "call", "event", "call.missed",
                "details", "{\"ani\":\"89165550101\",\"did\":\"74957770000\",\"when\":\"12.12.2026 10:15\"}");
        // Waits with peek so the intent stays queued for getNextStartedService below.
        Wait.until(() -> shadowApp.peekNextStartedService() != null);
        Intent log = shadowApp.getNextStartedService();
        assertEquals(ServiceCallLog.class.getName(), log.getComponent().getClassName());
        Robolectric.buildService(ServiceCallLog.class, log).create().startCommand(0, 1);
        // moveToLast takes the newest row for the number in case earlier rows exist.
        try (Cursor row = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "select type, event_type from calllog where number = ?", new String[] {"+79165550101"})) {
            assertTrue(row.moveToLast());
            assertEquals("3", row.getString(0)); // missed
            assertEquals("11", row.getString(1));
        }

        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(GCMIntentService.NOTIFICATION_ID);
        // The notification text shows the caller's number as received and the time on separate
        // lines. The tap intent carries the did number to the start screen.
        assertEquals("IP-Phone: Пропущенный вызов", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("89165550101\n12.12.2026 10:15"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("74957770000", open.getStringExtra("number"));
    }

    @Test
    public void startRegistersForPushWhenLoggedInAndTestScreenShowsTheId() throws Exception {
        // Starts logged out with an empty id. After 300 ms the id must still be empty, so no
        // registration was stored.
        pref.setSettings(app, "registration_id", "");
        pref.setSettings(app, "auth_mode", 0);
        Robolectric.buildActivity(StartActivity.class).setup();
        Thread.sleep(300);
        assertEquals("", pref.getSettings(app, "registration_id", ""));

        pref.setSettings(app, "auth_mode", 1);
        Robolectric.buildActivity(StartActivity.class).setup();
        // Once logged in, a new start must store an id. Wait.until polls until it appears with the
        // expected prefix.
        Wait.until(() -> pref.getSettings(app, "registration_id", "").startsWith("APA91"));
        String id = pref.getSettings(app, "registration_id", "");

        PhoneBook.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selection", 13)).setup().get();
        assertEquals("device_token: " + id, ((TextView) main.findViewById(R.id.testRegIDTV)).getText().toString());
        // Logs out again so later tests start from the logged-out state.
        pref.setSettings(app, "auth_mode", 0);
    }
}
