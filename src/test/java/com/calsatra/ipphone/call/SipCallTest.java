/*
 * Exercises the SIP side of the phone under Robolectric: registration from stored settings, an
 * outgoing call made from the call screen, and incoming calls that ring, are answered or declined,
 * and end. Each test starts from the same store, contact and login, starts the SIP service through
 * the shared helpers, and then works the call screen by clicking its buttons. Ending a call queues
 * a start of ServiceCallLog on the application shadow. logged() runs that start by hand and reads
 * back the rows, so it must come after the call screen is finishing. The ringtone player is read
 * by reflection from PlayRingIncoming.
 */
package com.calsatra.ipphone.call;

import com.calsatra.testing.Wait;

import static com.calsatra.ipphone.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.SettingsRingtone;
import com.calsatra.ipphone.preferences.ServiceCallLog;
import com.calsatra.ipphone.sip.ActCall;
import com.calsatra.ipphone.sip.PlayRingIncoming;
import com.calsatra.ipphone.sip.ServiceConnection;
import com.calsatra.ipphone.sip.SipApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import calsatra.ipphone.sipua.R;

/** SIP registration, an outgoing and an incoming SIP call. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    /**
     * Notification id used to look up the status notification. status() returns null once nothing
     * is posted under it, as after the service is destroyed.
     */
    private static final int STATUS = 1140310;

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The contact's number is stored with spaces and dashes, but the
        // calls use the compact +79161234567 and still expect the contact's name, so the
        // assertions depend on the name lookup ignoring that formatting.
        fresh();
        contact(7, "Anna", "+7 916 123-45-67");
        login("150");
    }

    /**
     * Reads from the Robolectric shadow of the notification manager, so it returns null when no
     * notification with this id is posted.
     */
    private static Notification status() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(STATUS);
    }

    /**
     * Casts the view to TextView, so the id must name a text view on the call screen.
     */
    private static String text(ActCall act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Runs the ServiceCallLog start the call screen asked for; returns the SIP rows of the log. */
    private static Cursor logged() throws InterruptedException {
        // A one-element array lets the lambda below store the intent it finds, which a plain local
        // variable could not do.
        Intent[] log = new Intent[1];
        // Polls because the call screen may ask for the log start after the click has returned.
        // getNextStartedService removes the intent it returns, so a later call only sees newer
        // starts.
        Wait.until("call logged", () -> (log[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(ServiceCallLog.class.getName(), log[0].getComponent().getClassName());
        // Runs the service's create and start-command steps on the test thread before the rows are
        // read.
        Robolectric.buildService(ServiceCallLog.class, log[0]).create().startCommand(0, 1);
        // Rows with event_type 11 are the SIP call rows. Callers read column 0 as the number, 1 as
        // the type and 3 as the seconds talked.
        return rows("calllog", "event_type = 11");
    }

    @Test
    public void registrationWithStoredAccountAndPort() throws Exception {
        set("SipPort", "1");
        // With SipPort set to 1, the probe call's local profile must carry port 6060, which shows
        // how the stored port index is mapped. The probe exists only to read that profile and is
        // ended at once.
        ServiceController<ServiceConnection> service = startSip();
        SipApplication sip = (SipApplication) app();
        assertTrue(sip.isRegistered());
        assertEquals(android.R.drawable.presence_online, status().icon);
        assertTrue((status().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        SipAudioCall probe = sip.sipStartCalling("105@sip.provider.example", new SipAudioCall.Listener());
        assertEquals("sip:100200@sip.provider.example:6060", probe.getLocalProfile().getUriString());
        sip.sipEndCalling(probe);

        set("Password", ""); // refused by the SIP server
        // A new start command makes the service work from the changed settings. Once the empty
        // password is refused and the looper has run, the status icon shows offline.
        service.startCommand(0, 2);
        idle();
        assertFalse(sip.isRegistered());
        assertEquals(android.R.drawable.presence_offline, status().icon);
        // Destroying the service removes the ongoing status notification, so status() returns
        // null.
        service.destroy();
        assertNull(status());
    }

    @Test
    public void outgoingCallRingsTalksAndIsLogged() throws Exception {
        // typeCall 1 marks an outgoing call. The same intent is used twice, first while
        // unregistered and then after startSip.
        Intent out = new Intent(app(), ActCall.class).putExtra("number", "+79161234567").putExtra("typeCall", 1);
        // With no registration, the screen shows the registration error dialog. It finishes only
        // after the dialog is cancelled and the looper runs.
        ActCall refused = Robolectric.buildActivity(ActCall.class, out).setup().get(); // not registered
        assertEquals(app().getString(R.string.error_reg_sip_message), shadowOf((AlertDialog) dialog()).getMessage().toString());
        dialog().cancel();
        idle();
        assertTrue(refused.isFinishing());

        startSip();
        ActCall act = Robolectric.buildActivity(ActCall.class, out).setup().get();
        idle();
        // The ringback tone is checked through Robolectric's record of played tones.
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_RINGTONE));
        assertEquals("Anna", text(act, R.id.nameContactIncCall));
        assertEquals("+79161234567", text(act, R.id.call_tv_status));
        assertTrue(act.call.isInCall());
        // The sleep uses real time because the timer text is computed from the wall clock. Idling
        // 600 ms then runs the due timer ticks. After 2.1 s the label must read between 0:02 and
        // 0:09.
        Thread.sleep(2100); // the call timer reads the wall clock
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(text(act, R.id.time_calling), text(act, R.id.time_calling).matches("0:0[2-9]"));

        // Each control is checked on the state it changes: mute on the call, the speaker field
        // read by reflection, and the DTMF pad's visibility.
        act.findViewById(R.id.call_btn_microfone).performClick();
        assertTrue(act.call.isMuted());
        act.findViewById(R.id.call_btn_speaker).performClick();
        assertEquals(true, field(act.call, "speaker"));
        act.findViewById(R.id.btn_dtmf_dialpad).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.DTMFDialpad).getVisibility());
        // Digits 1 and 9 go through the pad helper and # through its own button, so the call's
        // dtmf buffer reads 19# in the order the keys were pressed.
        dial(act.findViewById(R.id.DTMFDialpad), "19");
        act.findViewById(R.id.dialpadNumGrate).performClick();
        assertEquals("19#", field(act.call, "dtmf").toString());

        // The end button finishes the screen and requests the log start that logged() waits for.
        act.findViewById(R.id.call_btn_end).performClick();
        assertTrue(act.isFinishing());
        Cursor c = logged();
        assertTrue(c.moveToFirst());
        assertEquals("+79161234567", c.getString(0));
        assertEquals("2", c.getString(1)); // outgoing
        // The call ran more than 2.1 s of wall time, so at least 2 seconds must be logged.
        assertTrue(c.getInt(3) >= 2); // seconds talked
        assertFalse(c.moveToNext());
        idle();
        // No second log start is queued after idling, so one ended call is logged once.
        assertNull(shadowOf(app()).getNextStartedService()); // logged once
    }

    @Test
    public void incomingCallRingsAnswersDeclinesAndIsLogged() throws Exception {
        // Puts a ringtone file into the media store and picks it on the ringtone settings screen.
        // The media info gives the shadow player a 30 s clip for that path, so it can be set as
        // the data source and played.
        String bell = "/storage/emulated/0/Ringtones/bell.ogg";
        ContentValues v = new ContentValues();
        v.put("_data", bell);
        v.put("_display_name", "bell.ogg");
        v.put("is_ringtone", 1);
        v.put("is_music", 0);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        ListView tones = (ListView) Robolectric.buildActivity(SettingsRingtone.class).setup().get()
                .findViewById(R.id.lvSettingRingtone);
        // Clicks row 0, which the test expects to be the bell file inserted above.
        tones.performItemClick(null, 0, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell), new ShadowMediaPlayer.MediaInfo(30000, 0));
        startSip(); // "receive incoming calls" is off
        // Clears earlier starts so the null check below sees only what this incoming call started.
        // With receiving turned off, no call screen may open.
        shadowOf(app()).clearNextStartedActivities();
        SipManager.incomingCall("sip:+79161234567@sip.provider.example", "Anna");
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        set("ReceiveIncomingCall", "1");
        // Starts the service again so registration picks up ReceiveIncomingCall set to 1.
        startSip();

        ActCall act = ring("sip:+79161234567@sip.provider.example", "Anna");
        assertEquals("Anna", text(act, R.id.nameContactIncCall));
        assertEquals("+79161234567", text(act, R.id.call_tv_status));
        // The player is a static field of PlayRingIncoming. It must already play the chosen file
        // while the screen is ringing.
        MediaPlayer player = ringtone();
        assertEquals(DataSource.toDataSource(bell), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // Answering must stop the ringtone and leave the call in progress.
        act.findViewById(R.id.call_start).performClick();
        idle();
        assertTrue(act.call.isInCall());
        assertFalse(player.isPlaying());
        act.findViewById(R.id.call_btn_end).performClick();
        assertTrue(act.isFinishing());
        Cursor c = logged();
        assertTrue(c.moveToFirst());
        assertEquals("+79161234567", c.getString(0));
        // Type 1 marks an incoming call. Type 2 is outgoing and type 3 is missed in these tests.
        assertEquals("1", c.getString(1)); // incoming

        // A caller without a display name shows the unknown label. Declining with call_end
        // finishes the screen, stops the ringtone and still adds a log row. moveToLast is used
        // because the answered call's row comes first.
        ActCall second = ring("sip:+74950001122@sip.provider.example", null);
        assertEquals(app().getString(R.string.unknown), text(second, R.id.nameContactIncCall));
        second.findViewById(R.id.call_end).performClick();
        assertTrue(second.isFinishing());
        assertFalse(ringtone().isPlaying());
        c = logged();
        assertTrue(c.moveToLast());
        assertEquals("+74950001122", c.getString(0));
    }

    @Test
    public void incomingCallWithoutARingtoneIsAnsweredAndEndedByTheCaller() throws Exception {
        set("ReceiveIncomingCall", "1"); // the default ringtone: none on this device
        // Only the receive setting is changed, so no ringtone is chosen. The call must still ring
        // and be answerable without a player source.
        startSip();
        ActCall act = ring("sip:+79161234567@sip.provider.example", "Anna");
        assertEquals("Anna", text(act, R.id.nameContactIncCall));
        act.findViewById(R.id.call_start).performClick();
        idle();
        assertTrue(act.call.isInCall());

        // Ending the call on the call object instead of the end button checks that the screen
        // closes itself when the call ends outside the UI.
        act.call.endCall(); // the caller hangs up
        idle();
        assertTrue(act.isFinishing());
        // Reads the private timer handler and runnable by reflection. A runnable still posted
        // would keep ticking after the screen has finished.
        assertFalse("the call timer stops", ((Handler) field(act, "timerHandler"))
                .hasCallbacks((Runnable) field(act, "timerRunnable")));
        Cursor c = logged();
        assertTrue(c.moveToFirst());
        assertEquals("+79161234567", c.getString(0));
    }

    /**
     * Delivers an incoming call to the SIP stack and takes the call screen intent that results.
     * typeCall 4 marks an incoming call, and the same intent is used to build the screen.
     */
    private static ActCall ring(String peer, String name) throws Exception {
        SipManager.incomingCall(peer, name);
        idle();
        Intent incoming = nextActivity();
        assertEquals(ActCall.class.getName(), incoming.getComponent().getClassName());
        assertEquals(4, incoming.getIntExtra("typeCall", -1));
        return Robolectric.buildActivity(ActCall.class, incoming).setup().get();
    }

    private static MediaPlayer ringtone() throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access level.
        // get(null) requires the field to be static.
        java.lang.reflect.Field f = PlayRingIncoming.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }
}
