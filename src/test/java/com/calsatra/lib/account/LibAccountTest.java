/*
 * Drives the example host activity under Robolectric through the library's account flows: first
 * start, login, sign-in through the account manager, registration, the user-info refresh and SMS
 * number authorisation, notifications, settings and logout, and the managed dialogs. setUp starts
 * StubServer and installs the phone book. Most tests then create a fresh account with HTTPS posts,
 * build the host, click its views, and use Wait.until so that asynchronous server replies can
 * reach the UI before asserting. The login field links account() and start(true), so an account
 * must be made before a signed-in start. The helpers find views, slider rows and the content
 * fragment, and they read the host's SharedPreferences to check what the library saved.
 */
package com.calsatra.lib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.App.AboutFragment;
import com.calsatra.lib.App.AboutMoreFromDevFragment;
import com.calsatra.lib.App.SplashDialog;
import com.calsatra.lib.App.UserinfoFragment;
import com.calsatra.lib.Countries.CountriesListDialog;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialer.DialerFragment;
import com.calsatra.lib.Dialogs.AboutDialog;
import com.calsatra.lib.Dialogs.CommonSettingsDialog;
import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.Dialogs.RegistrationDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Wait;
import com.calsatra.lib.slidermenu.SliderMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

/** The library's account jobs, from the example host's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibAccountTest {
    /**
     * PASSWORD is used for every account the helpers make and for each correct sign-in. MOBILE is
     * the number registered with those accounts and is expected back as the user's first number.
     * SMS_NUMBER is the SMS number the tests expect the server to report for an account.
     */
    private static final String PASSWORD = "secret12", MOBILE = "+79161234567", SMS_NUMBER = "+79037654321";
    private Application app;
    /**
     * Reassigned by each start, so the helpers that read it need a host started first.
     */
    private ExampleHostActivity host;

    @Before
    public void setUp() throws Exception {
        // Started before any host is built, because the host's startup requests and this class's
        // own posts expect its replies.
        stubserver.StubServer.start();
        PhoneBook.install(); // the device's call log and contacts, which the dialer reads
        app = RuntimeEnvironment.getApplication();
        // Declared before any host starts, so the host runs on a device with telephony and the
        // phone-state and phone-number permissions; the first test relies on this to set a line-1
        // number.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
    }

    /**
     * A fresh mobile number each run keeps the server's start count for that number at zero, so
     * the final reply can be checked for an exact count.
     */
    @Test
    public void startShowsSplashBarAndSliderAndSendsFirstStartOnce() throws Exception {
        // nanoTime % 9000000 is 0..8999999 and adding 1000000 gives seven digits. For example,
        // 12345678 % 9000000 = 3345678, plus 1000000 is 4345678, which gives "+79164345678".
        String mobile = "+7916" + (1000000 + System.nanoTime() % 9000000);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(mobile);
        // Only create() runs at first, so the splash dialog shown during creation can be checked
        // before start and resume close it.
        ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).create();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashDialog && splash.isShowing());
        host = c.start().resume().visible().get();
        // The test waits for the splash to close and for first_start to turn false in prefs, which
        // it takes as the first-start report having been sent.
        Wait.until(() -> !splash.isShowing() && !prefs().getBoolean("first_start", true));

        // While signed out, the bar title is the login prompt and the notification icon is hidden.
        assertEquals(host.getString(R.string.auth_dologin), text(host.getWindow().getDecorView(), R.id.quasiActionBarTitleView));
        assertEquals(View.GONE, host.findViewById(R.id.quasiActionBarNotificationIcon).getVisibility());
        assertTrue(content() instanceof UserinfoFragment); // signed out: the login form
        assertEquals(View.VISIBLE, host.findViewById(R.id.sliderLogin).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.sliderUserName).getVisibility());
        // The signed-out slider holds exactly 13 rows.
        assertEquals(13, ((ListView) host.findViewById(R.id.sliderItemsView)).getAdapter().getCount());
        host.findViewById(R.id.sliderLogin).performClick();
        assertTrue(content() instanceof UserinfoFragment);

        // The second host shares the same prefs, where first_start is already false.
        Robolectric.buildActivity(ExampleHostActivity.class).setup().get(); // a second start sends nothing
        // There is no condition to wait on here, so 50 main-looper passes give any queued start-up
        // work a chance to run before the server is asked.
        for (int i = 0; i < 50; i++) idle();
        // This post is itself one more start for the number. A reply showing a count of 2
        // therefore means the host's two launches recorded only one start.
        String reply = post("https://api.calsatra.com/scripts/userinfo_api/firststart.php", "type=xml&mobile="
                + enc(mobile) + "&phone_model=" + enc(Build.MODEL + " (" + Build.MANUFACTURER + ")"));
        // The reply is passed as the failure message, so a mismatch shows what the server sent.
        assertTrue(reply, reply.contains("запусков 2"));
    }

    @Test
    public void loginShowsUserInfoAndImageAndRefusesWrongPassword() throws Exception {
        // The avatar is uploaded so that the user image can be checked after login.
        String login = account(true);
        // Signed out, the content fragment is the login form, and its view holds both the login
        // and user-info roots.
        View v = start(false).getView();
        signIn(v, login, "wrong99");
        waitForDialog(host.getString(R.string.api_auth_error));
        assertFalse(host.getUser_2().isRegistered());
        assertEquals(View.VISIBLE, v.findViewById(R.id.dialogLoginRoot).getVisibility());

        signIn(v, login, PASSWORD);
        // The form switch and the image load arrive separately, so the test waits for both.
        Wait.until(() -> v.findViewById(R.id.dialogUserinfoRoot).getVisibility() == View.VISIBLE
                && host.getUser_2().getUserImage() != null);
        ImageView image = (ImageView) v.findViewById(R.id.uiUserImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        // An identity comparison: the ImageView must show the very Bitmap object the user holds.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == host.getUser_2().getUserImage());
        assertEquals(login, text(v, R.id.uiUsername));
        // These are the balance and critical-balance figures of a new account as the server
        // reports them.
        assertEquals("0.00 RUB", text(v, R.id.uiBalDetail));
        assertEquals("10.00 RUB", text(v, R.id.uiCritBalDetail));
        assertEquals("Базовый", text(v, R.id.uiTPlanDetail));
        // The internal number is a 7 followed by five digits.
        assertTrue(text(v, R.id.uiIntDetail).matches("7\\d{5}"));
        assertEquals(login, text(host.getWindow().getDecorView(), R.id.sliderUserName));
        assertEquals(View.GONE, host.findViewById(R.id.sliderLogin).getVisibility());
        // A successful login saves the name under "username".
        assertEquals(login, prefs().getString("username", null));
    }

    /** The account manager's token signs in again after the saved one is refused, and its account stays. */
    @Test
    public void authenticatorTokenSignsInAndKeepsItsAccount() throws Exception {
        String login = account(false);
        // This makes the authenticator activity's component resolve in the package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.calsatra.system", "com.calsatra.system.CalsatraAuthenticatorActivity"));
        AccountManager am = AccountManager.get(app);
        Account account = new Account(login, "com.calsatra");
        shadowOf(am).addAuthenticator("com.calsatra");
        shadowOf(am).addAccount(account);
        // The account manager's token is the real password, while prefs hold an outdated one.
        am.setAuthToken(account, "com.calsatra", PASSWORD);
        prefs().edit().putString("username", login).putString("password", "old99token") // an earlier login's token
                .putBoolean("SETTINGS_KEY_AUTH_VIA_AM", true).commit();
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible().get();
        Wait.until(() -> !host.getUser_2().isRegistered()); // the server refuses the old token
        host.onRequestLogin(null); // as the slider's balance item does for a signed-out user
        // The test takes the RUB currency as the sign that the user info has been loaded after
        // sign-in.
        Wait.until(() -> host.getUser_2().isRegistered() && "RUB".equals(host.getUser_2().getUserCurrency()));
        assertEquals(login, host.getUser_2().getUsername());
        // A single account of this type means the sign-in did not add a second one.
        assertEquals(1, am.getAccountsByType("com.calsatra").length);
    }

    @Test
    public void registerWithCountryButtonMakesAccountAndLogsIn() throws Exception {
        // "taken" belongs to an existing account, and the nanoTime suffix makes the new name
        // unique.
        String taken = account(false), login = "reg" + System.nanoTime();
        View v = start(false).getView();
        v.findViewById(R.id.registerButton).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dialogRegistrationRoot).getVisibility());
        // The country button opens a CountriesListDialog. The loop clicks the first row whose
        // alpha-2 code is "ru", and break stops the search there.
        v.findViewById(R.id.regCountryButton).performClick();
        CountriesListDialog countries = (CountriesListDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) countries.findViewById(R.id.countrySelectorDialogList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("ru".equalsIgnoreCase(((CountryInfo) list.getAdapter().getItem(i)).getAlpha2())) {
                list.performItemClick(null, i, i);
                break;
            }
        EditText mobile = (EditText) v.findViewById(R.id.regMobileEdit);
        // Choosing Russia fills in "+7", and appending the local part makes the field equal
        // MOBILE.
        assertEquals("+7", mobile.getText().toString());
        mobile.append("9161234567");

        register(v, "_x", PASSWORD); // the name's rule, checked before sending
        waitForDialog(host.getString(R.string.api_invalid_username));
        register(v, taken, PASSWORD); // the server refuses a name in use
        // The server refuses a name that is already in use with the wrong-argument message.
        waitForDialog(host.getString(R.string.api_wrong_arg));
        register(v, login, PASSWORD);
        // After the completion message is closed, the fragment switches to user info, signed in as
        // the new name.
        waitForDialog(host.getString(R.string.api_registration_completed));
        Wait.until(() -> v.findViewById(R.id.dialogUserinfoRoot).getVisibility() == View.VISIBLE);
        assertEquals(login, text(v, R.id.uiUsername));
        assertEquals("Базовый", text(v, R.id.uiTPlanDetail));
        // The number typed at registration comes back as the user's first number, formatted.
        assertEquals(MOBILE, host.getUser_2().getNumbers().toList().get(0).getFormattedNumber());
    }

    @Test
    public void userInfoRefreshesAndAuthorisesNumberBySms() throws Exception {
        String login = account(false);
        View v = start(false).getView();
        signIn(v, login, PASSWORD);
        // The test waits until the SMS number from the server has reached the form.
        Wait.until(() -> v.findViewById(R.id.dialogUserinfoRoot).getVisibility() == View.VISIBLE
                && SMS_NUMBER.equals(text(v, R.id.uiSMSDetail)));
        // The plan is changed through the tariffs API with tplan=2, so only a refresh can show the
        // new name.
        post("https://api.calsatra.com/scripts/api/tariffs.php", "action=update&tplan=2&type=xml&login=" + login
                + "&password=" + PASSWORD); // the plan changed elsewhere
        // The options-menu refresh item reloads the user info from the server.
        shadowOf(host).clickMenuItem(R.id.comtubeact_refresh_info);
        Wait.until(() -> "Экономный".equals(text(v, R.id.uiTPlanDetail)));

        v.findViewById(R.id.uiAuthNumberButton).performClick(); // the numbers came after the form was made
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the SMS number it will text.
        assertEquals(host.getString(R.string.settings_authorize_number_confirmation, SMS_NUMBER), shadowOf(confirm).getMessage().toString());
        // The positive button sends the SMS, and idle() lets the send run on the main looper.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SMS_NUMBER, sms.getDestinationAddress());
        // The SMS carries the command, the login and the password separated by spaces.
        assertEquals("#addnum " + login + " " + PASSWORD, sms.getText());
        // Firing the sent intent with RESULT_OK runs the library's receiver, and it must report
        // "sent" with a toast.
        sms.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertEquals(host.getString(R.string.auth_sms_sent, SMS_NUMBER), ShadowToast.getTextOfLatestToast());
        // A RESULT_CANCELED delivery report must instead give the "undelivered" toast.
        sms.getDeliveryIntent().send(Activity.RESULT_CANCELED);
        idle();
        assertEquals(host.getString(R.string.auth_sms_undelivered, SMS_NUMBER), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessNumbersAndNewNotification() throws Exception {
        account(false);
        // The signed-in start uses the account made just before it, through the login field.
        start(true);
        View icon = host.findViewById(R.id.quasiActionBarNotificationIcon);
        // The notification icon appears once the server's new notification is known.
        Wait.until(() -> icon.getVisibility() == View.VISIBLE);
        View v = openSliderItem(R.string.ui_profile_info).getView();
        // The profile loads its access numbers after opening, so the test waits for the first
        // virtual number.
        Wait.until(() -> "+74957654321".equals(text(v, R.id.uiVirtDetail)));
        assertEquals(SMS_NUMBER, text(v, R.id.uiSMSDetail));
        assertEquals("+74997654321", text(v, R.id.uiVoiceDetail));
        // The "moar" button reveals the extra virtual numbers, and the first child holds the
        // second one.
        v.findViewById(R.id.uiVirtBtnMoar).performClick();
        LinearLayout more = (LinearLayout) v.findViewById(R.id.uiVirtLayoutMoar);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("+78127654321", ((TextView) more.getChildAt(0)).getText().toString());

        // The notifications row carries a "new 1" suffix; item() matches by prefix, so the row is
        // still found.
        assertTrue(label(R.string.notifications_menu_title).endsWith(host.getString(R.string.notifications_new_1)));
        openSliderItem(R.string.notifications_menu_title);
        // Opening the item shows the notification text in a dialog and clears the icon. Opening it
        // again finds nothing new, so only a toast appears.
        waitForDialog("Звонки в Германию дешевле");
        assertEquals(View.GONE, icon.getVisibility());
        openSliderItem(R.string.notifications_menu_title);
        assertEquals(host.getString(R.string.notifications_no_new), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStyleAboutMoreAppsAndLogout() throws Exception {
        account(false);
        start(true);
        // The settings item opens a CommonSettingsDialog whose "from" list starts with the
        // account's MOBILE.
        openSliderItem(R.string.settings_title);
        CommonSettingsDialog settings = (CommonSettingsDialog) ShadowDialog.getLatestDialog();
        Spinner from = (Spinner) settings.findViewById(R.id.settingsFromSpinner);
        assertEquals(MOBILE, ((PhoneNumber) from.getAdapter().getItem(0)).getFormattedNumber());
        ((Spinner) settings.findViewById(R.id.settingsViaSpinner)).setSelection(1);
        // Pressing back saves the dialog: position 1 of the "via" spinner goes to send_via, and
        // the chosen from-number goes to def_number.
        settings.onBackPressed();
        assertEquals(1, prefs().getInt("send_via", 0));
        assertEquals(MOBILE, prefs().getString("def_number", null));
        // The reflector calls Activity's real showDialog, so the dialog is prepared each time it
        // is shown.
        FrameworkActivity framework = reflector(FrameworkActivity.class, host);
        framework.showDialog(7411, null); // as the slider does, made while signed in
        // The dialog is kept so it can be checked again after logout, when the same instance is
        // re-prepared.
        Dialog managed = ShadowDialog.getLatestDialog();
        managed.dismiss();

        openSliderItem(R.string.settings_appearance_color_theme);
        // Theme position 2 is saved as 3 under the dialer style key.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(3, prefs().getInt(DialerFragment.DialerStyle.SETTINGS_KEY, 0));

        // The about item replaces the content and sets the bar title.
        assertTrue(openSliderItem(R.string.about_title) instanceof AboutFragment);
        assertEquals(host.getString(R.string.about_title), text(host.getWindow().getDecorView(), R.id.quasiActionBarTitleView));
        Fragment more = openSliderItem(R.string.about_more_apps_title);
        assertTrue(more instanceof AboutMoreFromDevFragment);
        shadowOf(app).checkActivities(true); // no app here opens market links
        // With activity checks on, a start that cannot resolve would throw, yet the click must
        // leave the same fragment in place.
        more.getView().findViewById(R.id.aboutMoarFromCalsatraTitle).performClick();
        assertTrue(content() == more);
        // Turned back off so later steps start activities normally.
        shadowOf(app).checkActivities(false);

        View v = openSliderItem(R.string.ui_profile_info).getView();
        // Logout brings back the login form and the slider's login view, and it removes the saved
        // name and password.
        v.findViewById(R.id.uiLogout).performClick();
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dialogLoginRoot).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.sliderLogin).getVisibility());
        assertFalse(prefs().contains("username") || prefs().contains("password"));
        // The same managed dialog, prepared again while signed out, now shows the auth banner in
        // place of numbers.
        framework.showDialog(7411, null); // the same dialog, now for the signed-out user
        assertEquals(host.getString(R.string.auth_banner), text(managed.getWindow().getDecorView(), R.id.settingsNoNumbers));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void dialogsOfHostWithoutSliderRegisterLogInAndAbout() throws Exception {
        String login = "dlg" + System.nanoTime();
        start(false);
        host.showDialog(7401); // a host without the slider asks for login this way
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        assertTrue(loginDialog instanceof LoginDialog && loginDialog.isShowing());
        // The register button closes the login dialog and opens a RegistrationDialog.
        loginDialog.findViewById(R.id.registerButton).performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        assertTrue(reg instanceof RegistrationDialog && reg.isShowing() && !loginDialog.isShowing());
        reg.findViewById(R.id.regCountryButton).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.countrySelectorDialogList);
        // There is no break here, so every row with alpha-2 "ru" is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("ru".equalsIgnoreCase(((CountryInfo) list.getAdapter().getItem(i)).getAlpha2())) list.performItemClick(null, i, i);
        ((EditText) reg.findViewById(R.id.regMobileEdit)).append("9161234567");
        // The decor view is the root the register helper searches for its fields.
        register(reg.getWindow().getDecorView(), login, PASSWORD);
        waitForDialog(host.getString(R.string.api_registration_completed));
        // Registration signs the user in and closes the dialog; the currency marks that user info
        // has arrived.
        Wait.until(() -> !reg.isShowing() && host.getUser_2().isRegistered() && "RUB".equals(host.getUser_2().getUserCurrency()));
        assertEquals(login, host.getUser_2().getUsername());
        assertEquals(MOBILE, host.getUser_2().getNumbers().toList().get(0).getFormattedNumber());

        host.showDialog(7401); // the same managed dialog again
        assertTrue(loginDialog.isShowing());
        View lv = loginDialog.getWindow().getDecorView();
        signIn(lv, login, "wrong99"); // logs the registered user out first
        waitForDialog(host.getString(R.string.api_auth_error));
        assertFalse(host.getUser_2().isRegistered());
        // A refused login leaves the dialog open for another try.
        assertTrue(loginDialog.isShowing());
        signIn(lv, login, PASSWORD);
        Wait.until(() -> !loginDialog.isShowing() && host.getUser_2().isRegistered() && "RUB".equals(host.getUser_2().getUserCurrency()));
        assertEquals("Базовый", host.getUser_2().getTariffPlan());
        // A successful sign-in puts the name in the slider header.
        assertEquals(login, text(host.getWindow().getDecorView(), R.id.sliderUserName));

        // Dialog id 7412 shows an AboutDialog filled with the example host's name, description,
        // license and version "1.0".
        host.showDialog(7412);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog && about.isShowing());
        View av = about.getWindow().getDecorView();
        assertEquals(host.getString(R.string.example_app_name), text(av, R.id.aboutAppName));
        assertEquals(host.getString(R.string.example_about), text(av, R.id.aboutAppDesc));
        assertEquals(host.getString(R.string.example_license), text(av, R.id.aboutLicenseSheat));
        assertEquals(View.VISIBLE, av.findViewById(R.id.aboutLicenseSheat).getVisibility());
        assertEquals("1.0", text(av, R.id.aboutVersionDetail));
        shadowOf(app).checkActivities(true); // no app here opens market links
        av.findViewById(R.id.aboutMoarIPPhoneDownload).performClick();
        // With no app to open the download link, the about dialog stays open.
        assertTrue(about.isShowing());
    }

    // ---- helpers ----

    /** The framework's own showDialog, which prepares a managed dialog at each showing (Robolectric's, only once). */
    @ForType(Activity.class)
    interface FrameworkActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * The last account made by account(); start(true) signs in with it.
     */
    private String login;

    /** A new account made over the library's XML API; with an avatar uploaded as the app does (signed). */
    private String account(boolean avatar) throws Exception {
        // The nanoTime suffix keeps each account name new on the server.
        login = "acc" + System.nanoTime();
        // A "200" code in the XML reply means the account was created.
        assertTrue(post("https://api.calsatra.com/scripts/api/user.php", "action=register&type=xml&login=" + login
                + "&password=" + PASSWORD + "&mobile=" + enc(MOBILE)).contains("<code>200</code>"));
        if (avatar) {
            // The MD5 digest of the action, name and password string is read as an unsigned
            // BigInteger, and %032x pads it to 32 hex digits; a digest starting with byte 0x0a
            // therefore gives "0a…" rather than "a…".
            String signature = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                    ("action=update_site_summary&username=" + login + "&&password=" + PASSWORD).getBytes(StandardCharsets.UTF_8))));
            // The multipart body is built by hand with the boundary XyZ: the three text fields,
            // then the avatar file part, then the closing boundary.
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.phone-backend.example/scripts/api/business_card.php").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // An 8×8 bitmap compressed as JPEG at quality 90 serves as the avatar bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
            try (OutputStream out = c.getOutputStream()) {
                for (String[] p : new String[][] {{"action", "update_site_summary"}, {"username", login}, {"signature", signature}})
                    out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write("--XyZ\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(image.toByteArray());
                // The closing boundary ends with "--" after XyZ, which marks the end of the
                // multipart body.
                out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The upload must also answer with code 200.
            assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<code>200</code>"));
        }
        return login;
    }

    /** Starts the host, signed in with the saved login of the last account or signed out (the login form). */
    private Fragment start(boolean signedIn) throws Exception {
        // The name and password are saved before the host is built, so the host signs in at
        // startup; this needs account() to have set login.
        if (signedIn) prefs().edit().putString("username", login).putString("password", PASSWORD).commit();
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible().get();
        // The test waits until user info has arrived, marked by the currency.
        if (signedIn) Wait.until(() -> "RUB".equals(host.getUser_2().getUserCurrency()));
        return content();
    }

    /**
     * This works on any root holding these ids, such as a fragment view or a dialog's decor view.
     */
    private void signIn(View v, String name, String password) {
        ((EditText) v.findViewById(R.id.loginLoginEdit)).setText(name);
        ((EditText) v.findViewById(R.id.loginPassEdit)).setText(password);
        v.findViewById(R.id.loginBtn).performClick();
    }

    private void register(View v, String name, String password) {
        ((EditText) v.findViewById(R.id.regLoginEdit)).setText(name);
        ((EditText) v.findViewById(R.id.regPasswordEdit)).setText(password);
        v.findViewById(R.id.regBtn).performClick();
    }

    /**
     * Opens the slider, clicks the matching row, idles, and returns the content fragment. For
     * items that open dialogs, that fragment may be unchanged.
     */
    private Fragment openSliderItem(int label) {
        host.findViewById(R.id.exampleMenuToggle).performClick();
        ListView menu = (ListView) host.findViewById(R.id.sliderItemsView);
        int i = item(label);
        menu.performItemClick(null, i, i);
        idle();
        return content();
    }

    private String label(int label) {
        // The row's label, including any suffix such as the count of new notifications.
        return ((SliderMenuItem) ((ListView) host.findViewById(R.id.sliderItemsView)).getAdapter().getItem(item(label))).getLabel();
    }

    /** The slider menu row whose label starts with this text. */
    private int item(int label) {
        // The first row whose label starts with the string wins; rows with null labels are
        // skipped. If none match, the test fails with an AssertionError.
        ListView menu = (ListView) host.findViewById(R.id.sliderItemsView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            String l = ((SliderMenuItem) menu.getAdapter().getItem(i)).getLabel();
            if (l != null && l.startsWith(host.getString(label))) return i;
        }
        throw new AssertionError("no menu item " + host.getString(label));
    }

    private Fragment content() {
        return host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the library's saved login, flags and settings are read from this
        // file.
        return app.getSharedPreferences("ExampleHostPreferences", 0);
    }

    /** Waits for a shown dialog with this text, then closes it. */
    private void waitForDialog(String message) throws Exception {
        // This is null-safe when no dialog has been shown or the dialog has no message view. It
        // matches by containment, so longer messages still count.
        Wait.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView tv = d == null ? null : (TextView) d.findViewById(R.id.dialog_message);
            return d != null && d.isShowing() && tv != null && tv.getText().toString().contains(message);
        });
        // Dismissing the dialog stops it from matching a later wait, because isShowing() turns
        // false.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static String post(String url, String body) throws Exception {
        // The body is sent raw with no content type set. HttpsURLConnection throws when the status
        // is an error, so a failed call fails the test.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        // Form encoding turns "+" into "%2B", so "+79161234567" is sent as "%2B79161234567".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String text(View root, int id) {
        // This assumes the id names a TextView under the root; otherwise the cast or the lookup
        // throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as click results and posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
