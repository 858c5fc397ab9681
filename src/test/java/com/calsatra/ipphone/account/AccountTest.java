/*
 * Drives the phone app's account features through its real activities and fragments under
 * Robolectric, with accounts and friend data prepared beforehand by direct HTTP calls to the
 * server the app uses. Each test registers a fresh login, usually logs in through LoginWindow, and
 * then checks the app's toasts, dialogs, started intents, preferences, friends table and
 * registered receivers. Work the app does off the UI thread is awaited with Wait.until, and posted
 * UI work is run with idle(). setUp restarts the app's singletons and registers empty system
 * providers, so no test sees the state another test left behind.
 */
package com.calsatra.ipphone.account;

import com.calsatra.testing.AppState;
import com.calsatra.testing.Wait;

import com.calsatra.testing.EmptyProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.calsatra.ipphone.caller.DataUpdate;
import com.calsatra.ipphone.detailactivity.AuthGoToSite;
import com.calsatra.ipphone.detailactivity.CardFriends;
import com.calsatra.ipphone.detailactivity.MyCard;
import com.calsatra.ipphone.detailactivity.ProfileMain;
import com.calsatra.ipphone.detailactivity.QrCodeMyCard;
import com.calsatra.ipphone.fragments.FragmentFriends;
import com.calsatra.ipphone.fragments.FragmentProfile;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.InComingCallReceiver;
import com.calsatra.ipphone.sip.ServiceConnection;
import com.calsatra.ipphone.sip.SipApplication;
import com.calsatra.ipphone.userinfo.LoginWindow;
import com.calsatra.ipphone.userinfo.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calsatra.ipphone.sipua.R;

/** The account jobs of the phone app, each from where the app starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Base address for the signed calls in call and uploadAvatar, which append a script name such
     * as user.php or business_card.php.
     */
    private static final String API = "https://api.voip-service.example/scripts/api/";
    /**
     * Static, so it keeps counting across every test in the run and each newLogin differs even
     * when two nanoTime suffixes are equal.
     */
    private static int users;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, because the app's screens send
        // requests during setup.
        stubserver.StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // the app's singletons keep the previous test's application context: start them afresh
        AppState.fresh();
        // the phone's own address book, call log and SMS, empty as on a new phone
        for (String authority : new String[]{ContactsContract.AUTHORITY, CallLog.AUTHORITY, "sms"})
            Robolectric.setupContentProvider(EmptyProvider.class, authority);
    }

    /** The phone's gallery holding one picture. */
    public static class Gallery extends EmptyProvider {
        /**
         * Returned as the _data column for every query. When left null, the cursor still has one
         * row, with a null path, which the no-file avatar test relies on.
         */
        String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are ignored, so any query on this authority
            // answers with exactly one row.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }
    }

    @Test
    public void registerChecksLengthsThenMakesTheAccount() {
        // Logged out, drawer position 11 offers btnCreateMyPage, which leads to registration
        // instead of the site.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawer(main, 11);
        main.findViewById(R.id.btnCreateMyPage).performClick();
        assertStarted(RegistrationActivity.class, main);

        // Second way in: the registration button on the login screen, whose intent is then used to
        // build the registration screen.
        LoginWindow login = Robolectric.buildActivity(LoginWindow.class).setup().get();
        login.findViewById(R.id.loginWindowBtnRegistration).performClick();
        Intent toRegistration = assertStarted(RegistrationActivity.class, login);
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
        String user = newLogin();
        // Each row holds a login, a password, a number and the name of the string resource
        // expected as the toast. The rows give a two-letter login, a two-letter password and a
        // five-digit number, each with the other fields valid.
        String[][] tooShort = {{"ab", "secret", "79001234567", "error_low_login"},
                {user, "ab", "79001234567", "error_low_password"}, {user, "secret", "12345", "error_low_number"}};
        for (String[] input : tooShort) {
            // fillRegistration resets the toasts before clicking, so a toast left by the previous
            // row cannot satisfy its wait.
            fillRegistration(reg, input[0], input[1], input[2]);
            // getIdentifier looks the message up by resource name, so "error_low_login" becomes
            // the id of the text the app should show.
            assertEquals(text(app.getResources().getIdentifier(input[3], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            // No alert dialog has appeared, which the test takes to mean the app rejected the
            // input without contacting the server.
            assertNull("nothing is sent", ShadowAlertDialog.getLatestDialog());
        }
        // typeRegistration is used rather than fillRegistration because it does not wait for a
        // toast, so the progress dialog can be seen while the request is still pending.
        typeRegistration(reg, user, "secret", "79001234567");
        // the account is made off the UI thread: the wait dialog shows until the server answers
        assertNull(ShadowToast.getLatestToast());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // The toast only arrives after the server's answer, and by that time the progress dialog
        // must have been dismissed.
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertFalse(waiting.isShowing());
        assertEquals("Регистрация прошла успешно", ShadowToast.getTextOfLatestToast());
        assertStarted(LoginWindow.class, reg);
        assertTrue(reg.isFinishing());

        // Registering the same login again must be refused by the server, with a toast that names
        // the login.
        RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(again, user, "secret", "79001234567");
        assertEquals("Логин " + user + " уже занят", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginFromDrawerStoresAccountStartsSipAndShowsHeader() {
        String user = register("pw-123");
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        header(loggedOut).findViewById(R.id.btnMenuItemAuth).performClick();
        assertStarted(LoginWindow.class, loggedOut);

        // A wrong password gets the server's refusal as a toast, starts no activity and stores
        // none of the three preferences.
        LoginWindow wrong = typeLogin(user, "wrong");
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверная подпись запроса", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(prefs().contains("Login") || prefs().contains("Password") || prefs().contains("auth_mode"));

        // Preferences are checked only after a successful login, because they are written only on
        // success.
        MainActivity main = logIn(user, "pw-123");
        assertEquals(user, prefs().getString("Login", null));
        assertEquals("pw-123", prefs().getString("Password", null));
        // auth_mode is 1 once logged in; the logout test expects it back at 0.
        assertEquals(1, prefs().getInt("auth_mode", 0));
        // Robolectric only records the service start, so the service is built and started by hand
        // from that recorded intent.
        Intent service = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(ServiceConnection.class.getName(), service.getComponent().getClassName());
        // startCommand takes flags 0 and start id 1.
        Robolectric.buildService(ServiceConnection.class, service).create().startCommand(0, 1);
        // SIP registration completes asynchronously, so the test polls the application's flag
        // until it is set.
        Wait.until(() -> ((SipApplication) app).isRegistered());

        // Drawer row 0 is built fresh, so it shows the stored login and a "sip: " number of at
        // least six digits.
        View header = header(main);
        assertEquals(user, ((TextView) header.findViewById(R.id.slide_login)).getText().toString());
        String sip = ((TextView) header.findViewById(R.id.slide_sip)).getText().toString();
        assertTrue(sip, sip.matches("sip: \\d{6,}"));
    }

    @Test
    public void logoutClearsDataUnregistersReceiverAndOpensLogin() {
        MainActivity main = logIn(register("pw-123"), "pw-123");
        // With incoming calls enabled, the started service registers InComingCallReceiver, which
        // logout must later remove.
        IpPhonePreferences.getInstance().setSettings(app, IpPhonePreferences.RECEIVE_INCOMING_CALL, "1");
        Robolectric.buildService(ServiceConnection.class).create().startCommand(0, 1);
        assertTrue(hasCallReceiver());

        // Drawer position 7 opens the profile screen, which holds the log-out row, the edit button
        // and the avatar.
        clickDrawer(main, 7);
        main.findViewById(R.id.llLogOut).performClick();
        assertFalse(prefs().contains("Login") || prefs().contains("Password"));
        assertEquals(0, prefs().getInt("auth_mode", 0));
        assertFalse(hasCallReceiver());
        assertStarted(LoginWindow.class, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileEditIsSavedAndShownOnReopening() {
        String user = register("pw-123");
        MainActivity main = logIn(user, "pw-123");
        clickDrawer(main, 7);
        main.findViewById(R.id.btnEditName).performClick();
        Intent toProfile = assertStarted(ProfileMain.class, main);
        ProfileMain profile = Robolectric.buildActivity(ProfileMain.class, toProfile).setup().get();
        // The profile fields are filled by a fetch, so edits only start once the username appears.
        Wait.until(() -> user.equals(text(profile, R.id.tvProfileMainUsername)));

        editRow(profile, R.id.llProfileMainFirstName, "Анна");
        editRow(profile, R.id.llProfileMainGender, text(R.string.female));
        View save = profile.findViewById(R.id.btnProfMainSave);
        // The save button is shown once there are unsaved edits and hidden again after a
        // successful save.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        Wait.until(() -> save.getVisibility() == View.GONE);
        // This edit is left unsaved on purpose, so that pressing Back asks whether to save it.
        editRow(profile, R.id.llProfileMainJobTitle, "инженер");
        profile.onBackPressed(); // "save the changes?" - yes: saved, then the screen closes
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(profile::isFinishing);

        // Reopened without an intent, so the values shown must come from what was saved.
        ProfileMain reopened = Robolectric.buildActivity(ProfileMain.class).setup().get();
        Wait.until(() -> "Анна".equals(text(reopened, R.id.tvProfileMainFirstName)));
        assertEquals("инженер", text(reopened, R.id.tvProfileMainJobTitle));
        assertEquals(text(R.string.female), text(reopened, R.id.tvProfileMainGender));
    }

    @Test
    public void profileEditTheServerRefusesStaysUnsaved() {
        String user = register("pw-123");
        logIn(user, "pw-123");
        ProfileMain profile = Robolectric.buildActivity(ProfileMain.class).setup().get();
        Wait.until(() -> user.equals(text(profile, R.id.tvProfileMainUsername)));
        // Only the local password changes, so the app's signatures no longer match and the server
        // refuses the save.
        IpPhonePreferences.getInstance().setSettings(app, "Password", "changed-on-the-site");

        editRow(profile, R.id.llProfileMainFirstName, "Анна");
        View save = profile.findViewById(R.id.btnProfMainSave);
        save.performClick();
        // The latest dialog right after the click is the save's progress dialog, which closes once
        // the refusal arrives.
        Dialog saving = ShadowDialog.getLatestDialog();
        Wait.until(() -> !saving.isShowing());
        // The button stays visible because nothing was saved.
        assertEquals(View.VISIBLE, save.getVisibility());
        profile.onBackPressed(); // still asks; "yes" fails again and the screen stays
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog savingAgain = ShadowDialog.getLatestDialog();
        Wait.until(() -> !savingAgain.isShowing());
        assertFalse(profile.isFinishing());
        assertEquals("Анна", text(profile, R.id.tvProfileMainFirstName));
    }

    @Test
    public void avatarIsUploadedShownAndDeleted() throws Exception {
        String user = register("pw-123");
        MainActivity main = logIn(user, "pw-123");
        clickDrawer(main, 7);
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(profile instanceof FragmentProfile);

        // A 40x30 picture, so a drawable 40 pixels wide can only be this upload.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The Gallery provider answers queries on the "media" authority, so the picked content Uri
        // resolves to this file's path.
        Robolectric.setupContentProvider(Gallery.class, "media").path = picture.getPath();

        // Menu item id 2 is "edit" and id 1 is "delete".
        profile.onContextItemSelected(new RoboMenuItem(2)); // "edit"
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result as the gallery would, with the chosen Uri as data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView avatar = (ImageView) main.findViewById(R.id.imgProfile);
        // Upload and display run asynchronously, and a width of 40 means the picked picture is
        // shown.
        Wait.until(() -> width(avatar.getDrawable()) == 40);
        assertTrue(new File(app.getExternalFilesDir(null), "IPPhone/profimg.jpg").exists());
        assertEquals(40, width(((ImageView) header(main).findViewById(R.id.menuProfileImg)).getDrawable()));

        profile.onContextItemSelected(new RoboMenuItem(1)); // "delete": the default picture comes back and is shown
        // A width of 48 identifies the default picture, on both the profile screen and the drawer
        // header.
        Wait.until(() -> width(avatar.getDrawable()) == 48);
        assertEquals(48, width(((ImageView) header(main).findViewById(R.id.menuProfileImg)).getDrawable()));
    }

    @Test
    public void avatarWithNoFileOrNowhereToKeepItLeavesTheScreenFree() throws Exception {
        MainActivity main = logIn(register("pw-123"), "pw-123");
        clickDrawer(main, 7);
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Registered without a path, so the picked row's _data is null.
        Robolectric.setupContentProvider(Gallery.class, "media"); // the picked picture has no file path
        Dialog before = ShadowDialog.getLatestDialog();
        profile.onContextItemSelected(new RoboMenuItem(2)); // "edit"
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The same dialog object is still the latest, so no progress dialog was opened and nothing
        // was sent.
        assertSame("nothing is sent", before, ShadowDialog.getLatestDialog());

        File saved = new File(app.getExternalFilesDir(null), "IPPhone/profimg.jpg");
        // A directory is made at the picture's own path, so writing the file fails; mkdirs
        // returning true confirms it was created.
        assertTrue(saved.mkdirs()); // the picture's file cannot be written
        profile.onContextItemSelected(new RoboMenuItem(1)); // "delete", then the default picture is fetched
        Dialog deleting = ShadowDialog.getLatestDialog();
        // The wait needs both a dialog newer than the one captured before and for that dialog to
        // be closed, which shows the fetch finished instead of hanging.
        Wait.until("the fetch's dialog closed",
                () -> ShadowDialog.getLatestDialog() != deleting && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myPageIsMadeOnTheSiteThenShowsCardAndQr() throws Exception {
        String user = register("pw-123");
        MainActivity main = logIn(user, "pw-123");
        clickDrawer(main, 11);
        // When logged in, the my-page switcher is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vfMyPage).getVisibility());
        main.findViewById(R.id.btnCreateMyPage).performClick();
        Intent toSite = assertStarted(AuthGoToSite.class, main);
        AuthGoToSite site = Robolectric.buildActivity(AuthGoToSite.class, toSite).setup().get();
        // The browser intent is only started after a background step, so the test polls with peek,
        // which does not consume it.
        Wait.until(() -> shadowOf(site).peekNextStartedActivity() != null);
        // The started URL must be one the server accepts.
        assertEquals(200, status(shadowOf(site).getNextStartedActivity().getDataString())); // the browser

        // A fresh MainActivity is what loads PERSONAL_PAGE, which must equal the login once the
        // page exists.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> user.equals(prefs().getString(IpPhonePreferences.PERSONAL_PAGE, "")));
        clickDrawer(restarted, 11);
        ListView menu = (ListView) restarted.findViewById(R.id.lvMenuItem);
        // Position 0 opens the QR screen and position 2 opens the card.
        menu.performItemClick(null, 0, 0);
        QrCodeMyCard qr = Robolectric.buildActivity(QrCodeMyCard.class, assertStarted(QrCodeMyCard.class, restarted))
                .setup().get();
        assertEquals(user + ".ipcard.example", text(qr, R.id.tvQrCodePage));
        // The QR code is drawn as a background 220 pixels wide.
        assertEquals(220, width(qr.findViewById(R.id.ivMyQrCode).getBackground()));
        qr.findViewById(R.id.ivBtnQrScaner).performClick();
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        // A scanner's result is simulated with the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "ann.ipcard.example").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scanned address is offered as a new contact whose website row holds it.
        Intent insert = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        List<ContentValues> rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals("ann.ipcard.example", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Website.DATA));

        menu.performItemClick(null, 2, 2);
        MyCard card = Robolectric.buildActivity(MyCard.class, assertStarted(MyCard.class, restarted)).setup().get();
        assertEquals(user, text(card, R.id.tvCardName));
    }

    @Test
    public void qrScreenOpenedWithoutAPageAddressShowsTheOwnCard() {
        // Only the stored page is set; the intent carries a name but no page address, and the own
        // page must still be shown.
        IpPhonePreferences.getInstance().setSettings(app, IpPhonePreferences.PERSONAL_PAGE, "anna");
        QrCodeMyCard qr = Robolectric.buildActivity(QrCodeMyCard.class,
                new Intent(app, QrCodeMyCard.class).putExtra("mName", "Борис")).setup().get();
        assertEquals("anna.ipcard.example", text(qr, R.id.tvQrCodePage));
    }

    @Test
    public void friendsAreFetchedAndAFriendsCardCallsAndShowsQr() throws Exception {
        String friend = register("fr-456");
        // The friend's name and info text are set on the server first, so the card can be checked
        // against them.
        call(friend, "fr-456", "user.php", "update_info", "first_name", "Борис", "family_name", "Петров",
                "add_info_text", "Звоните вечером");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        uploadAvatar(friend, "fr-456", png.toByteArray());
        String user = register("pw-123");
        // The friendship is made on the server, so the app has to learn of it by fetching.
        call(user, "pw-123", "contacts.php", "add_friend", "friend", friend);

        MainActivity main = logIn(user, "pw-123");
        // The friends table is filled by a background refresh after login.
        Wait.until(() -> DatabaseHelper.getInstance(app).getReadableDatabase()
                .query("friends", null, null, null, null, null, null).getCount() == 1);
        shadowOf(main).clickMenuItem(R.id.btnMyFriends);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentFriends);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Opens the only friend, row 0.
        list.performItemClick(null, 0, 0);
        CardFriends card = Robolectric.buildActivity(CardFriends.class, assertStarted(CardFriends.class, main))
                .setup().get();
        assertEquals("Борис Петров", text(card, R.id.tvCardName));
        assertEquals("Звоните вечером", text(card, R.id.tvCardInfo));
        // The friend's uploaded 40-pixel picture is fetched asynchronously.
        Wait.until(() -> width(((ImageView) card.findViewById(R.id.ivCardAvatarBg)).getDrawable()) == 40);

        // The touch events reach the button's handlers; SIP is not registered, so a GSM offer
        // dialog appears.
        tap(card.findViewById(R.id.ivBtnPageCall)); // SIP is not registered: the GSM offer
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // Accepting the offer must start a direct call to a number of at least six digits.
        assertTrue(dial.getDataString(), dial.getDataString().matches("tel:\\d{6,}"));

        tap(card.findViewById(R.id.ivBtnPageQr));
        QrCodeMyCard qr = Robolectric.buildActivity(QrCodeMyCard.class, assertStarted(QrCodeMyCard.class, card))
                .setup().get();
        assertEquals(friend + ".ipcard.example", text(qr, R.id.tvQrCodePage));
    }

    @Test
    public void friendsStayWhenTheServerRefusesARefresh() throws Exception {
        String friend = register("fr-456");
        String user = register("pw-123");
        call(user, "pw-123", "contacts.php", "add_friend", "friend", friend);
        logIn(user, "pw-123");
        Wait.until(() -> friendCount() == 1);
        // Waits for the first refresh thread to end, so the second start cannot overlap it.
        Wait.until("first refresh", AccountTest::noDataUpdate);

        // the password was changed on the site: the next start's refresh is refused
        IpPhonePreferences.getInstance().setSettings(app, "Password", "changed-on-the-site");
        // Building a new MainActivity starts another refresh, which the server refuses because the
        // signature no longer matches.
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until("second refresh", AccountTest::noDataUpdate);
        // A refused refresh must leave the stored friend in place.
        assertEquals(1, friendCount());
    }

    @Test
    public void oneTapInLandscapeOpensOneScreen() {
        // Landscape qualifiers are set before any activity is built, so both screens use their
        // landscape layouts.
        RuntimeEnvironment.setQualifiers("+land");
        MyCard card = Robolectric.buildActivity(MyCard.class).setup().get();
        tap(card.findViewById(R.id.ivBtnPageQr));
        assertStarted(QrCodeMyCard.class, card);
        // A second recorded intent would mean one tap opened two screens.
        assertNull(shadowOf(card).getNextStartedActivity());

        CardFriends friend = Robolectric.buildActivity(CardFriends.class,
                new Intent(app, CardFriends.class).putExtra("id_contact", "1")).setup().get();
        tap(friend.findViewById(R.id.ivBtnPageQr));
        assertStarted(QrCodeMyCard.class, friend);
        assertNull(shadowOf(friend).getNextStartedActivity());
    }

    @Test
    public void siteLinkOpensPlainWhenLoggedOutAndWithSessionWhenLoggedIn() {
        String page = "https://my.voipsite.example/main-menu/myprofile/personal-site";
        AuthGoToSite out = Robolectric.buildActivity(AuthGoToSite.class, new Intent(app, AuthGoToSite.class)
                .putExtra("url", page)).setup().get();
        // Logged out, the URL is opened unchanged, and the server refuses it without a session.
        assertEquals(page, shadowOf(out).getNextStartedActivity().getDataString());
        assertEquals(403, status(page));

        logIn(register("pw-123"), "pw-123");
        AuthGoToSite in = Robolectric.buildActivity(AuthGoToSite.class, new Intent(app, AuthGoToSite.class)
                .putExtra("url", page)).setup().get();
        Wait.until(() -> shadowOf(in).peekNextStartedActivity() != null);
        String url = shadowOf(in).getNextStartedActivity().getDataString();
        // Logged in, hex SID and SID_public parameters are appended; the dots are escaped so they
        // match literally in the regex.
        assertTrue(url, url.matches(page.replace(".", "\\.") + "\\?SID=[0-9a-f]+&SID_public=[0-9a-f]+"));
        assertEquals(200, status(url));
        // The same URL with SID replaced by 0 must be refused, so the session values really are
        // checked.
        assertEquals(403, status(url.replaceFirst("SID=[0-9a-f]+", "SID=0")));
    }

    // ---- the app's steps ----

    private MainActivity logIn(String login, String password) {
        // Waits for the recorded start, then builds MainActivity from exactly that intent.
        LoginWindow window = typeLogin(login, password);
        Wait.until(() -> shadowOf(window).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, assertStarted(MainActivity.class, window)).setup().get();
    }

    private LoginWindow typeLogin(String login, String password) {
        // A new LoginWindow each time, so no earlier input or state carries over.
        LoginWindow window = Robolectric.buildActivity(LoginWindow.class).setup().get();
        ((EditText) window.findViewById(R.id.loginWindowEtLogin)).setText(login);
        ((EditText) window.findViewById(R.id.loginWindowEtPassword)).setText(password);
        window.findViewById(R.id.loginWindowBtnLogin).performClick();
        return window;
    }

    private void fillRegistration(RegistrationActivity reg, String login, String password, String number) {
        typeRegistration(reg, login, password, number);
        Wait.until(() -> ShadowToast.getLatestToast() != null);
    }

    private void typeRegistration(RegistrationActivity reg, String login, String password, String number) {
        // Cleared first, so that any toast seen later comes from this click.
        ShadowToast.reset();
        ((EditText) reg.findViewById(R.id.etRegLogin)).setText(login);
        ((EditText) reg.findViewById(R.id.etRegPassword)).setText(password);
        ((EditText) reg.findViewById(R.id.etRegNumber)).setText(number);
        reg.findViewById(R.id.btnRegNow).performClick();
    }

    /**
     * A row click opens an alert with one text field; the positive button applies the value, and
     * idle runs the posted UI update.
     */
    private void editRow(ProfileMain profile, int row, String value) {
        profile.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etProfileMainItem)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The id passed equals the position, the same as a plain list click.
     */
    private static void clickDrawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle();
    }

    private static View header(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Row 0 is built with no recycled view, so it reflects the current state instead of what
        // was drawn earlier.
        return drawer.getAdapter().getView(0, null, drawer);
    }

    private static void tap(View v) {
        // Down at 0 ms and up at 50 ms at the same point (10, 10), which makes a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private boolean hasCallReceiver() {
        // Looks at every receiver the application has registered, not just those of one activity.
        for (ShadowApplication.Wrapper w : shadowOf((android.app.Application) app).getRegisteredReceivers())
            if (w.getBroadcastReceiver() instanceof InComingCallReceiver) return true;
        return false;
    }

    // ---- checks ----

    private static Intent assertStarted(Class<?> target, Activity from) {
        // getNextStartedActivity removes what it returns, so repeated calls check starts in order;
        // with nothing recorded, next is null and this throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The same preferences file the app writes through IpPhonePreferences.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int friendCount() {
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .query("friends", null, null, null, null, null, null)) {
            // The cursor is closed by try-with-resources once it has been counted.
            return c.getCount();
        }
    }

    /** No thread is in the app's background refresh of the card and friends. */
    private static boolean noDataUpdate() {
        // Scans every live thread's frames; startsWith also matches DataUpdate's nested and
        // anonymous classes, such as DataUpdate$1.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(DataUpdate.class.getName()));
    }

    private static int width(Drawable d) {
        // Returns -1 for any drawable that is not a BitmapDrawable or has no bitmap, so waits keep
        // polling instead of throwing.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- setting up accounts on the stand-in over HTTP ----

    private static String newLogin() {
        // For example, users 3 and nanoTime % 100000 = 12345, which is "9ix" in base 36, give
        // "acct39ix".
        return "acct" + (++users) + Long.toString(System.nanoTime() % 100000, 36);
    }

    private static String register(String password) {
        String login = newLogin();
        // Registration is a plain unsigned GET; only the password is encoded.
        assertEquals(200, status("https://api.voip-provider.example/scripts/api/user.php?action=register&agent=test"
                + "&login=" + login + "&mobile=79001234567&password=" + enc(password) + "&type=json"));
        return login;
    }

    /** The app's signed query: k=enc(v)&... + signature=md5(that + "&password=" + enc(password)). */
    private static String signedBy(String password, String... kv) {
        // Pairs are written in the order given, each followed by "&". For example, ("action", "x")
        // with "pw" signs md5("action=x&&password=pw").
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) q.append(kv[i]).append('=').append(enc(kv[i + 1])).append('&');
        return q + "signature=" + md5(q + "&password=" + enc(password));
    }

    private static void call(String user, String password, String script, String action, String... kv) {
        // Order matters because it goes into the signature: action first, then the caller's pairs,
        // then type and username.
        List<String> all = new ArrayList<>(List.of("action", action));
        all.addAll(List.of(kv));
        all.addAll(List.of("type", "json", "username", user));
        String body = read(API + script + "?" + signedBy(password, all.toArray(new String[0])));
        // Success is checked as text, since the body is JSON containing "code":200.
        assertTrue(body, body.contains("\"code\":200"));
    }

    private static void uploadAvatar(String user, String password, byte[] image) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + "business_card.php").openConnection();
        c.setDoOutput(true);
        // XyZ is the boundary that separates the parts written below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        String sig = signedBy(password, "action", "update_site_summary", "username", user);
        StringBuilder text = new StringBuilder();
        // The signature is computed over the query form and then sent as a form field, taking the
        // hex value after the last '='.
        String[] kv = {"action", "update_site_summary", "username", user, "signature", sig.substring(sig.lastIndexOf('=') + 1)};
        for (int i = 0; i < kv.length; i += 2)
            text.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n")
                    .append(kv[i + 1]).append("\r\n");
        // The avatar part's header comes last; the raw image bytes follow it and then the closing
        // boundary.
        text.append("--XyZ\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n\r\n");
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.write(image);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static int status(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Opening the connection does not send anything; getResponseCode makes the request.
            return c.getResponseCode();
        } catch (Exception e) {
            // A network failure fails the test instead of looking like a status code.
            throw new AssertionError(e);
        }
    }

    private static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+" and Cyrillic text becomes percent-escaped
     * bytes.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, so the 16-byte digest becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
