/*
 * Robolectric tests of how the phone's own call log and SMS reach the app's history tables,
 * calllog and systemsms. Before each test, setUp calls the Fixtures helpers fresh and contact,
 * then inserts two outgoing calls and one incoming SMS into the providers. The tests then send
 * phone-state or SMS broadcasts, or open MainActivity, and read the app's tables back through
 * rows. The provider rows must exist before the service or the first-run import reads them, which
 * is why they are inserted in setUp.
 */
package com.calsatra.ipphone.call;

import com.calsatra.testing.Wait;

import static com.calsatra.ipphone.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.ServiceCallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import calsatra.ipphone.sipua.R;

/** What lands in the app's history from the phone's own calls and SMS. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * A fixed base time in milliseconds, so every row's date is known. The calls sit a minute
     * apart and the 42-second call at T is the newest call row.
     */
    private static final long T = 1_700_000_000_000L;
    /**
     * The SMS provider URI, used both to insert rows and to look up the content observers
     * registered on it.
     */
    private static final Uri SMS = Uri.parse("content://sms");

    @Before
    public void setUp() throws Exception {
        fresh();
        contact(7, "Anna", "+7 916 123-45-67");
        call("+74951112233", T - 60_000, 60);
        // This call uses the domestic 8 prefix, and the copied row is expected with the +7 form of
        // the same number.
        call("8 916 123-45-67", T, 42);
        // Type 1 with a non-null protocol marks this SMS as received.
        sms("+79035556677", T + 1000, "1", "0", "Привет");
    }

    private static void call(String number, long date, int seconds) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        v.put(CallLog.Calls.DURATION, String.valueOf(seconds));
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private static void sms(String address, long date, String type, String protocol, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("type", type);
        v.put("protocol", protocol);
        v.put("body", body);
        v.put("read", "1");
        app().getContentResolver().insert(SMS, v);
    }

    /**
     * Counts every row of table by passing the condition 1 to rows, and closes the cursor before
     * returning.
     */
    private static int count(String table) {
        Cursor c = rows(table, "1");
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void gsmCallEndCopiesNewestCallLogRow() {
        Intent state = new Intent("android.intent.action.PHONE_STATE");
        app().sendBroadcast(new Intent(state).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertNull(shadowOf(app()).getNextStartedService()); // still talking

        // The change to IDLE is what ends the call and asks for ServiceCallLog to be started.
        app().sendBroadcast(new Intent(state).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ServiceCallLog.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built and run by hand.
        // Idling five seconds of main-looper time lets any delayed work finish.
        Robolectric.buildService(ServiceCallLog.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Cursor c = rows("calllog", "1");
        assertTrue(c.moveToFirst());
        // Only the newest call is copied, not the one from a minute earlier. It lands with its
        // number in +7 form and its 42 seconds.
        assertEquals("+79161234567", c.getString(0));
        assertEquals("2", c.getString(1));
        assertEquals("10", c.getString(2));
        assertEquals("42", c.getString(3));
        assertFalse(c.moveToNext());
    }

    @Test
    public void firstRunImportThenSmsInAndOut() throws Exception {
        // Both read permissions are granted before MainActivity opens, so the first-run import can
        // read the call log and the SMS.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        MainActivity main = openMain();
        assertEquals(2, count("calllog"));
        assertEquals(1, count("systemsms"));
        assertEquals("1", get("FirstLoadHistory"));
        // The history list holds three rows: the two imported calls plus the one imported SMS.
        assertEquals(3, ((ListView) tab(main, 0).getView().findViewById(R.id.lvCallLog)).getAdapter().getCount());

        sms("+79035556677", T + 2000, "1", "0", "Ещё"); // arrives: the observer leaves incoming ones alone
        assertEquals(1, count("systemsms"));
        // Only the SMS_RECEIVED broadcast gets the new incoming message copied, and the copy can
        // lag, so the test polls.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Wait.until("incoming SMS copied", () -> count("systemsms") == 2);

        sms("+79035556677", T + 3000, "2", null, "Ответ"); // sent from the phone's SMS app
        // The outgoing message is picked up at once, without any broadcast, and is stored with
        // type 22.
        assertEquals(3, count("systemsms"));
        Cursor c = rows("systemsms", "type = '22'");
        assertTrue(c.moveToFirst());
        assertEquals("Ответ", c.getString(3));
    }

    @Test
    public void mainScreenWatchesSmsOnlyWhileItLives() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating the screen must leave exactly one observer on the SMS URI, and destroying it
        // must remove that observer.
        main.recreate(); // e.g. turned
        assertEquals(1, shadowOf(app().getContentResolver()).getContentObservers(SMS).size());
        main.destroy();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(SMS).isEmpty());
    }
}
