package com.calsatra.ipphone.balance;

import com.calsatra.testing.AppState;
import com.calsatra.testing.Wait;

import com.calsatra.testing.EmptyProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.ipphone.detailactivity.AuthGoToSite;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import calsatra.ipphone.sipua.R;

/** What the balance/tariff job tests share: the stand-in, an account, the drawer, waiting for the network. */
final class Jobs {
    static final String PASSWORD = "secret1";
    private static int accounts;

    private Jobs() {
    }

    /**
     * Starts the stand-in, gives the phone's contacts, call log and SMS providers (empty, as on a new phone) and
     * forgets the preferences the app's singleton kept from an earlier test.
     */
    static void setUp() throws Exception {
        stubserver.StubServer.start();
        // The app's queries of these providers get empty results, as on a new phone.
        for (String authority : new String[]{ContactsContract.AUTHORITY, CallLog.AUTHORITY, "sms"})
            Robolectric.setupContentProvider(EmptyProvider.class, authority);
        AppState.fresh();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A new account on the stand-in (user.php register over HTTP); returns its login. */
    static String register() throws Exception {
        // The login is made of at most eight digits of nanoTime plus a per-run counter, for
        // example "bal12345678x1". A login repeated on the same server would be refused at
        // registration.
        String login = "bal" + System.nanoTime() % 100000000 + "x" + (++accounts);
        String body = get("https://api.voip-provider.example/scripts/api/user.php?action=register&agent=test&login="
                + login + "&mobile=79161234567&password=" + PASSWORD + "&type=json");
        assertTrue(body, body.contains("\"code\":200"));
        return login;
    }

    /** Registers and logs in through LoginWindow. */
    static String login() throws Exception {
        String login = register();
        LoginWindow window = Robolectric.buildActivity(LoginWindow.class).setup().get();
        ((EditText) window.findViewById(R.id.loginWindowEtLogin)).setText(login);
        ((EditText) window.findViewById(R.id.loginWindowEtPassword)).setText(PASSWORD);
        window.findViewById(R.id.loginWindowBtnLogin).performClick();
        // Login goes over the network; the window finishing marks success.
        Wait.until(window::isFinishing);
        while (shadowOf(window).getNextStartedActivity() != null) ; // the main screen it opens: the test opens its own
        assertEquals(1, prefs().getInt("auth_mode", 0));
        return login;
    }

    /** MainActivity with drawer row {@code row} tapped; returns the fragment shown. */
    static Fragment open(MainActivity main, int row) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position and id are both the row number. The row's view is built fresh from the adapter.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        // Idling commits the fragment transaction before findFragmentById runs.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** The latest dialog that is not a progress dialog, once it shows. */
    static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        Wait.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Progress dialogs are skipped because one shows while a request runs and would be
            // taken for the answer. The previous dialog is excluded because it stays the latest
            // after it is dismissed.
            return d != null && d != previous && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent awaitStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array instead
        // of being fetched again. The array lets the lambda assign it.
        Wait.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Runs AuthGoToSite as started by {@code intent} and checks that the browser gets its page with the session that
     * the server opened (the billing page accepts it).
     */
    static void checkSite(Intent intent, String url) throws Exception {
        assertEquals(AuthGoToSite.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        AuthGoToSite site = Robolectric.buildActivity(AuthGoToSite.class, intent).setup().get();
        Intent browser = awaitStarted(site);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The page URL is the requested URL with the session appended as the SID query.
        assertTrue(page.toString(), page.toString().startsWith(url + "?SID="));
        // The page URL's two session values are passed to the billing page, and its reply text
        // shows that it accepted the session.
        String body = get("https://www.billing-site.example/paymobile?hash=" + page.getQueryParameter("SID_public")
                + "&pass_key=" + page.getQueryParameter("SID") + "&app=test");
        assertTrue(body, body.contains("оплата не проведена"));
    }

    static String get(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // On an error status the body is still read, so assertion messages can show it.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
