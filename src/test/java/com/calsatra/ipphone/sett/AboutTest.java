/*
 * Covers the About section opened from drawer row 5: the help page's support mail and support
 * calls, the links on the information and bonus pages, the rate-app row, and the report triggered
 * by tapping the logo seven times. tap() and open() chain screens together: each click's started
 * intent is read from the activity's shadow, then the screen it names is built. setUp forces the
 * logged-out mode, and tests that log in or mark SIP as registered set those values back at the
 * end.
 */
package com.calsatra.ipphone.sett;

import com.calsatra.testing.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.calsatra.ipphone.detailactivity.AboutInformation;
import com.calsatra.ipphone.detailactivity.AboutNeedHelp;
import com.calsatra.ipphone.detailactivity.AuthGoToSite;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.ActCall;
import com.calsatra.ipphone.sip.SipApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import calsatra.ipphone.sipua.R;

/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The same store page is expected from the bonus page and from the rate row of the main
     * screen.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=calsatra.ipphone.sipua&hl=ru";
    private final IpPhonePreferences pref = IpPhonePreferences.getInstance();
    private final SipApplication app = (SipApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper after the click so any activity start it posted is recorded. Returns
     * null when the click started nothing.
     */
    private static Intent tap(Activity from, int id) {
        from.findViewById(id).performClick();
        Fixtures.idle();
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Checks the target class before building the screen, so a wrong screen fails here with a
     * clear message rather than on a cast.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    @Before
    public void loggedOut() {
        // auth_mode 0 is the logged-out state. The help test depends on it for its first call
        // attempt.
        pref.setSettings(app, "auth_mode", 0);
    }

    @Test
    public void needHelpMailsDeviceDataAndCallsSupportThroughHostCall() {
        // The first name and the SIP and account values must appear in the mail body, next to the
        // device model and API level.
        pref.setSettings(app, "profmain_first_name", "Иван");
        pref.setSettings(app, "CalsatraSip", "7001");
        pref.setSettings(app, "Account", "A-55");
        AboutNeedHelp help = open(tap(Fixtures.mainAt(5), R.id.llBtnNeedHelp), AboutNeedHelp.class);

        Intent chooser = tap(help, R.id.tvAboutSendUs);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@telapp.example", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(Build.MODEL + ", Android API: " + Build.VERSION.SDK_INT)
                && text.contains("Иван") && text.contains("SIP: 7001, Account: A-55"));

        // logged out: no call, the dialog offers to log in
        assertNull(tap(help, R.id.tvAboutCallSupport));
        // The refused call shows a dialog instead of starting an activity. The dialog is read
        // through ShadowAlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_no_auth_only_gsm), shadowOf(dialog).getMessage().toString());

        // Logged in, with SIP_OR_GSM 0 and SIP registered, both support rows start the call screen
        // with fixed numbers: 100000 for support and 105 for the sound check.
        pref.setSettings(app, "auth_mode", 1);
        pref.setSettings(app, "SIP_OR_GSM", "0");
        app.setRegistered(true);
        Intent support = tap(help, R.id.tvAboutCallSupport);
        assertEquals(ActCall.class.getName(), support.getComponent().getClassName());
        assertEquals("100000", support.getStringExtra("number"));
        assertEquals("105", tap(help, R.id.tvAboutSoundCheck).getStringExtra("number"));
        // Sets registration and login back to the logged-out state that setUp also establishes.
        app.setRegistered(false);
        pref.setSettings(app, "auth_mode", 0);
    }

    @Test
    public void informationBonusAndRateOpenTheirPages() {
        // One main screen serves three rows, and each tap reads only the next started intent.
        MainActivity main = Fixtures.mainAt(5);
        AboutInformation info = open(tap(main, R.id.llBtnInformation), AboutInformation.class);
        // The information and bonus pages use the same activity class and are told apart by their
        // action bar title. The bonus text is checked as visible on the bonus page.
        assertEquals(app.getString(R.string.information), info.getActionBar().getTitle().toString());
        Intent site = tap(info, R.id.tvAboutSite);
        assertEquals(AuthGoToSite.class.getName(), site.getComponent().getClassName());
        // The site row starts AuthGoToSite with the address as the url extra.
        assertEquals("https://www.telapp.example", site.getStringExtra("url"));

        AboutInformation bonus = open(tap(main, R.id.llbtnBonus), AboutInformation.class);
        assertEquals(app.getString(R.string.get_bonus), bonus.getActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.tvAboutBonusInfo).getVisibility());
        assertEquals(STORE, tap(bonus, R.id.tvRateAppFromBonus).getDataString());

        Intent rate = tap(main, R.id.llbtnRateApp);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
    }

    /** The reports the stand-in report server has kept that the user asked for (not crashes). */
    private File[] reports() {
        // listFiles returns null when the directory does not exist yet. That case becomes an empty
        // array so callers can count.
        File[] kept = new File(app.getFilesDir(), "crash-reports").listFiles();
        return kept == null ? new File[0] : kept;
    }

    /**
     * Counts only the reports whose text holds the developer-request marker, skipping crash
     * reports kept in the same directory.
     */
    private long requestedReports() throws Exception {
        long n = 0;
        for (File f : reports())
            if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Report requested by developer")) n++;
        return n;
    }

    @Test
    public void seventhTapOnLogoHandsAReportToTheReportServer() throws Exception {
        View logo = Fixtures.mainAt(5).findViewById(R.id.ivIpPhoneLogo);
        // In a JVM there was no default crash handler when ACRA started, so after each crash report ACRA's
        // hand-over to it fails, and ACRA reports that failure again, without end, all under one file name
        // while the test clock stands still. Crashes of other tests' threads are kept from ACRA here.
        Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            // Waits up to 15 s for the report count to stay the same across one second, so earlier
            // reports settle before the taps. n starts at -1 so the first check always enters the
            // loop.
            for (int i = 0, n = -1; i < 15 && n != reports().length; i++) {
                n = reports().length;
                Thread.sleep(1000);
            }
            // Six taps are one short of the trigger, so after a second there must still be no
            // requested report.
            for (int i = 0; i < 6; i++) logo.performClick();
            Thread.sleep(1000);
            assertEquals(0, requestedReports());

            // Polls after the seventh tap because the report may be written after the click
            // returns. A read error while a file is being written counts as not yet.
            logo.performClick();
            Wait.until(() -> {
                try {
                    return requestedReports() == 1;
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // Restores the saved handler even when an assertion fails, so later tests get the
            // handler installed before this one ran.
            Thread.setDefaultUncaughtExceptionHandler(acra);
        }
    }
}
