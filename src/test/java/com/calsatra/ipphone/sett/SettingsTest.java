/*
 * Works the settings page on drawer row 4 and the screens its rows start. It covers ringtone
 * choice from a media table, the SIP or GSM choice gated by login, the theme and caller id titles,
 * and how the port and incoming-call settings feed SIP registration. A TableProvider registered
 * under the media authority serves the audio table the ringtone screen queries. open() clicks a
 * row and builds the screen that started, and stored values are read back from the shared
 * preferences.
 */
package com.calsatra.ipphone.sett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.SettingsAon;
import com.calsatra.ipphone.detailactivity.SettingsMore;
import com.calsatra.ipphone.detailactivity.SettingsRingtone;
import com.calsatra.ipphone.detailactivity.SettingsSipOrGsm;
import com.calsatra.ipphone.detailactivity.SettingsTheme;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.InComingCallReceiver;
import com.calsatra.ipphone.sip.SipApplication;
import com.calsatra.ipphone.userinfo.LoginWindow;

import android.net.sip.SipRegistrationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import calsatra.ipphone.sipua.R;

/** The settings screen and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final IpPhonePreferences pref = IpPhonePreferences.getInstance();
    private final SipApplication app = (SipApplication) RuntimeEnvironment.getApplication();

    /** The device's default ringtone, which the settings screen names when none is chosen. */
    @Before
    public void defaultRingtone() {
        // Gives the shadow player a 1 s clip for the default ringtone URI, so it accepts that URI
        // as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Taps a settings row and builds the screen it starts. */
    private <T extends Activity> T open(MainActivity main, int row, Class<T> screen) {
        // Reads the started intent from the main activity's shadow and checks its class before
        // building the screen.
        main.findViewById(row).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }

    @Test
    public void ringtoneIsListedStoredAndShownByName() {
        // The table name follows TableProvider's path mapping for the external audio URI. Of the
        // three files, only bell.ogg is a ringtone and only morning.mp3 is music.
        Fixtures.TableProvider media = Fixtures.provider("media",
                "create table external_audio_media (_id integer primary key, _data text, _display_name text,"
                        + " is_music integer, is_ringtone integer)");
        media.db.execSQL("insert into external_audio_media (_data, _display_name, is_music, is_ringtone) values"
                + " ('/sdcard/Music/morning.mp3', 'morning.mp3', 1, 0), ('/sdcard/Ringtones/bell.ogg', 'bell.ogg', 0, 1),"
                + " ('/sdcard/Notes/memo.ogg', 'memo.ogg', 0, 0)");
        // A path to a file that does not exist. Opening the page must replace it with default.
        pref.setSettings(app, "settings_rington", "/sdcard/Deleted/gone.mp3");
        ActivityController<MainActivity> main = Fixtures.mainController(4);
        MainActivity activity = main.get();
        TextView now = (TextView) activity.findViewById(R.id.tvSettingRingtone);
        // a file that is gone falls back to the default ringtone
        assertEquals("default", pref.getSettings(app, "settings_rington", ""));

        SettingsRingtone ringtone = open(activity, R.id.llSettingRingtone, SettingsRingtone.class);
        ListView list = (ListView) ringtone.findViewById(R.id.lvSettingRingtone);
        // The list has two entries with bell.ogg at index 1. Clicking it stores the file's full
        // path, not its display name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("bell.ogg", list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("/sdcard/Ringtones/bell.ogg", pref.getSettings(app, "settings_rington", ""));

        // The label is checked after a pause and resume, and must show the display name of the
        // stored path.
        main.pause().resume();
        assertEquals(app.getString(R.string.now) + " bell.ogg", now.getText().toString());
    }

    @Test
    public void sipOrGsmIsKeptOnlyWhenLoggedIn() {
        // Logged out with the stored value 2, the list's checked row is 2.
        pref.setSettings(app, "auth_mode", 0);
        pref.setSettings(app, "SIP_OR_GSM", "2");
        SettingsSipOrGsm screen = open(Fixtures.mainAt(4), R.id.llSettingSipOrGsm, SettingsSipOrGsm.class);
        ListView list = (ListView) screen.findViewById(R.id.lvSettingSipOrGsm);
        assertEquals(2, list.getCheckedItemPosition());

        // Picking row 0 while logged out shows the login hint and keeps the value 2. The dialog's
        // neutral button starts the login screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_no_auth_only_gsm), shadowOf(dialog).getMessage().toString());
        assertEquals("2", pref.getSettings(app, "SIP_OR_GSM", ""));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Fixtures.idle();
        assertEquals(LoginWindow.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Once logged in, the same list accepts row 1 and stores 1. auth_mode is reset afterwards.
        pref.setSettings(app, "auth_mode", 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("1", pref.getSettings(app, "SIP_OR_GSM", ""));
        pref.setSettings(app, "auth_mode", 0);
    }

    @Test
    public void themeAndCallerIdScreensOpenFromTheirRows() {
        // Both screens are identified by their action bar titles.
        MainActivity main = Fixtures.mainAt(4);
        assertEquals(app.getString(R.string.theme),
                open(main, R.id.llSettingTheme, SettingsTheme.class).getActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.settings_aon),
                open(main, R.id.llSettingAON, SettingsAon.class).getActionBar().getTitle().toString());
    }

    @Test
    public void portAndIncomingCallsAreUsedBySipRegistration() {
        // Starts with port index 0 and incoming calls off, with an account and password set so
        // registration can succeed.
        pref.setSettings(app, "SipPort", "0");
        pref.setSettings(app, "ReceiveIncomingCall", "0");
        pref.setSettings(app, "CalsatraSip", "7001");
        pref.setSettings(app, "Password", "secret");
        SettingsMore more = open(Fixtures.mainAt(4), R.id.llSettingMore, SettingsMore.class);
        ListView ports = (ListView) more.findViewById(R.id.lvSettingPort);
        assertEquals(0, ports.getCheckedItemPosition());
        // Row 1 of the port list stores 1, and the checkbox click turns incoming calls on, which
        // also stores 1.
        ports.performItemClick(ports.getChildAt(1), 1, 1);
        ((CheckBox) more.findViewById(R.id.chbIncommingCallReceiver)).performClick();
        assertEquals("1", pref.getSettings(app, "SipPort", ""));
        assertEquals("1", pref.getSettings(app, "ReceiveIncomingCall", ""));

        final List<String> registered = new ArrayList<>();
        // The listener records each successful registration URI. Exactly one is expected, with the
        // account number 7001 and port 6060 from port setting 1.
        app.sipRegister(new SipRegistrationListener() {
            public void onRegistering(String uri) {
            }

            public void onRegistrationDone(String uri, long expiry) {
                registered.add(uri);
            }

            public void onRegistrationFailed(String uri, int code, String message) {
            }
        });
        Fixtures.idle();
        assertEquals("[sip:7001@sip.provider.example:6060]", registered.toString());
        // With incoming calls on, registration also registers an InComingCallReceiver with the
        // application. It is unregistered at the end.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof InComingCallReceiver));
        app.unRegisterCallReceiver();
    }
}
