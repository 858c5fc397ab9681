/*
 * Robolectric tests that drive the example host activity through the library's tariff, price and
 * payment flows. Each test first calls host(), which sets up the emulated phone and optionally a
 * freshly registered signed-in account. The tests then act as a user would: clicking views,
 * picking list rows inside dialogs, and checking the dialogs, toasts, started intents or sent SMS
 * that follow. Dialogs are found by scanning Robolectric's list of shown dialogs from newest to
 * oldest. Every step whose result arrives later is followed by Wait.until on a condition, so
 * checks never read a screen that is not yet filled.
 */
package com.calsatra.lib.tariffs;

import com.calsatra.testing.EmptyProvider;
import com.calsatra.testing.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.Billing.CalsatraPaymentDialog;
import com.calsatra.lib.Billing.CalsatraSmsPaymentDialog;
import com.calsatra.lib.Billing.CountryPriceDialog;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.TariffDialog;
import com.calsatra.lib.Dialogs.TariffPlansListDialog;
import com.calsatra.lib.Dialogs.UserinfoDialog;
import com.calsatra.lib.R;
import com.calsatra.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The library's tariff, price and payment jobs, run in the example host against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TariffJobsTest {
    /**
     * One password is used both to register the account over HTTP and to save the host's login, so
     * the saved credentials match the server's.
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void priceOfACallShowsTariffOrWrongNumber() throws Exception {
        ExampleHostActivity host = host(true, false);
        // The typed number contains spaces, but the dialog is expected to show it as
        // "+49301234567", with the spaces removed.
        List<String> shown = Screen.texts(askPrice(host, "+49 30 1234567").getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("+49301234567"));
        assertTrue(shown.toString(), shown.contains("Германия, 1.20 RUB /мин"));
        assertTrue(shown.toString(), shown.contains("Тариф: Базовый"));

        // A second askPrice on the same host must yield a new TariffDialog, which askPrice detects
        // by comparing against the one already showing.
        shown = Screen.texts(askPrice(host, "999 999").getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(host.getString(R.string.api_wrong_number_or_no_tariff)));
    }

    @Test
    public void planButtonSwitchesPlanAndRefreshesUserInfo() throws Exception {
        ExampleHostActivity host = host(true, false);
        host.showDialog(7403); // DIALOG_ID_USERINFO (the slider host's own menu opens UserinfoFragment instead)
        Dialog info = latest(UserinfoDialog.class);
        // The view reference is kept so that the later wait observes this same dialog's label
        // changing in place rather than a new dialog.
        TextView plan = (TextView) info.findViewById(R.id.uiTPlanDetail);
        assertEquals("Базовый", plan.getText().toString());

        info.findViewById(R.id.uiTPlanChange).performClick();
        pick(latest(TariffPlansListDialog.class), R.id.tariffDialogList, "Экономный");
        // The plan label must change first, and then the ui_tariff_changed message dialog must
        // also appear.
        Wait.until(() -> "Экономный".equals(plan.getText().toString()));
        waitForMessage(host.getString(R.string.ui_tariff_changed));
    }

    @Test
    public void allPricesShowCountryPriceUnderActiveAndChosenPlan() throws Exception {
        ExampleHostActivity host = host(true, false);
        host.findViewById(R.id.dialerRightControlButton).performClick(); // no number typed: all prices
        chooseGermany();
        // The details dialog can show before its tariff row is filled, so the wait also requires
        // the tariff button to be visible before any text is read.
        Wait.until(() -> details() != null && details().findViewById(R.id.countryPriceDetailsTariffButton).getVisibility() == View.VISIBLE);
        Dialog details = details();
        List<String> shown = Screen.texts(details.getWindow().getDecorView());
        // Under Базовый, Germany shows two per-minute prices, 1.20 and 6.50; after switching to
        // Экономный they become 1.00 and 5.50.
        assertTrue(shown.toString(), shown.containsAll(List.of("+49: Германия", "1.20 руб./мин", "6.50 руб./мин", "Тариф: Базовый")));

        details.findViewById(R.id.countryPriceDetailsTariffButton).performClick();
        pick(latest(TariffPlansListDialog.class), R.id.tariffDialogList, "Экономный");
        // The wait targets the same details dialog, so the prices are expected to refresh inside
        // it, not in a replacement dialog.
        Wait.until(() -> details.isShowing() && Screen.texts(details.getWindow().getDecorView()).contains("Тариф: Экономный"));
        shown = Screen.texts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("1.00 руб./мин", "5.50 руб./мин")));
    }

    @Test
    public void allPricesWithoutLoginShowTheDefaultPlansPrices() throws Exception {
        ExampleHostActivity host = host(false, false);
        menu(host, host.getString(R.string.tariff_menu_all_prices));
        chooseGermany(); // the active plan is refused (no user): the prices come under no plan
        Wait.until(() -> details() != null);
        List<String> shown = Screen.texts(details().getWindow().getDecorView());
        // "Тариф:" with nothing after it is what the details show when no plan applies.
        assertTrue(shown.toString(), shown.containsAll(List.of("+49: Германия", "1.20 руб./мин", "Тариф:")));
    }

    @Test
    public void rechargeOpensBillingPageOfASession() throws Exception {
        ExampleHostActivity host = host(true, false);
        String first = null;
        // Across both passes the billing URL must be identical, meaning the same session hash is
        // reused.
        for (int i = 0; i < 2; i++) { // the second time the user's session is touched, not opened anew
            menu(host, host.getString(R.string.billing_title));
            latest(CalsatraPaymentDialog.class).findViewById(R.id.payBtn).performClick();
            // The peek does not consume the intent, but getNextStartedActivity does, so the second
            // pass sees only the browser intent it caused itself.
            Wait.until(() -> shadowOf(host).peekNextStartedActivity() != null);
            Intent browser = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            String url = browser.getDataString();
            assertTrue(url, url.startsWith("https://www.billing-site.example/paymobile?hash=") && url.endsWith("&app=example"));
            if (first == null) first = url;
            assertEquals(first, url);
        }
        // The URL itself is fetched to check that the billing page answers 200 with its
        // unpaid-state text.
        HttpURLConnection page = (HttpURLConnection) new URL(first).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("оплата не проведена"));
    }

    @Test
    public void smsRechargeSendsSmsAndReportsItsFate() throws Exception {
        // With telephony on, the billing menu item opens CalsatraSmsPaymentDialog, whereas the
        // test above runs with it off and gets CalsatraPaymentDialog.
        ExampleHostActivity host = host(true, true);
        menu(host, host.getString(R.string.billing_title));
        Dialog pay = latest(CalsatraSmsPaymentDialog.class);
        // The operator name shown here is the one set on the shadow TelephonyManager in host().
        assertEquals("MTS RUS", ((TextView) pay.findViewById(R.id.opView)).getText().toString());
        pay.findViewById(R.id.payment_block_carrier).performClick();
        TextView sum = (TextView) pay.findViewById(R.id.editSum);
        sum.setText("5");
        pay.findViewById(R.id.payBtn).performClick();
        // A sum of 5 is refused with the pay_sms_min message, and the dialog stays open for the
        // next attempt.
        waitForMessage(host.getString(R.string.pay_sms_min));

        sum.setText("100");
        pay.findViewById(R.id.payBtn).performClick();
        // With 100 the dialog closes at once, and the SMS is handed to SmsManager.
        assertFalse(pay.isShowing());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("3116", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().matches("calsatra +" + host.getAccount() + " 100"));

        // Firing the sent PendingIntent with RESULT_OK and then idling the main looper lets the
        // library's receiver run and post its toast.
        sms.getSentIntent().send(Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.pay_sms_sent, sms.getText(), "3116"), ShadowToast.getTextOfLatestToast());
        // A RESULT_CANCELED on the delivery intent must produce the undelivered toast with the
        // same text and address.
        sms.getDeliveryIntent().send(Activity.RESULT_CANCELED);
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.pay_sms_undelivered, sms.getText(), "3116"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extraConferenceMemberPrice() throws Exception {
        ExampleHostActivity host = host(true, false);
        // The API call is made directly, without any menu, and the result is read once its
        // progress dialog has closed.
        host.getApi().getExtraConfMemberPrice(host);
        Wait.until(() -> find(ProgressDialog.class) == null);
        AlertDialog d = latest(AlertDialog.class);
        assertEquals(host.getString(R.string.tariff_extra_conf_member, "7.50 руб.", "15.00 руб.", "22.50 руб."),
                shadowOf(d).getMessage().toString());
    }

    // ---- the user's steps ----

    /** Starts the example host, signed in (its saved login) with an account just made over HTTP, or signed out. */
    private static ExampleHostActivity host(boolean signedIn, boolean telephony) throws Exception {
        // The stub server is started before any HTTP request below is made.
        stubserver.StubServer.start();
        // Requests to the contacts authority are answered by an EmptyProvider, so the host reads
        // no contacts or call log entries.
        ShadowContentResolver.registerProviderInternal("com.android.contacts",
                Robolectric.setupContentProvider(EmptyProvider.class, CallLog.AUTHORITY));
        Application app = RuntimeEnvironment.getApplication();
        // This feature flag selects which payment dialog the billing menu opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        // These phone permissions are granted so that the host can read telephony state, such as
        // the operator name set next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("MTS RUS");
        if (signedIn) {
            // The login appends nanoTime modulo 10^9 to "tar" so that each call registers a new
            // name, for example "tar" followed by up to nine digits.
            String login = "tar" + System.nanoTime() % 1000000000L;
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.calsatra.com/scripts/api/user.php").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("action=register&type=xml&login=" + login + "&password=" + PASSWORD + "&mobile=79161234567")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Registration must report <code>200</code> in its XML reply; otherwise the test fails
            // here instead of at sign-in.
            assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<code>200</code>"));
            // commit() writes synchronously, so the login is stored before the activity is built
            // and can use it at startup.
            app.getSharedPreferences("ExampleHostPreferences", 0).edit()
                    .putString("username", login).putString("password", PASSWORD).commit();
        }
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // Signing in finishes after setup(), so the host is returned only once it has an account.
        if (signedIn) Wait.until(() -> host.getAccount() != null);
        return host;
    }

    /** Types a number in the dialer and presses its tariff button. */
    private static TariffDialog askPrice(ExampleHostActivity host, String number) throws Exception {
        ((TextView) host.findViewById(R.id.dialerNumberEdit)).setText(number);
        // The dialog showing before the click is remembered, so the wait ends only when a
        // different TariffDialog appears.
        TariffDialog before = find(TariffDialog.class);
        host.findViewById(R.id.dialerRightControlButton).performClick();
        Wait.until(() -> find(TariffDialog.class) != before);
        return find(TariffDialog.class);
    }

    /** Picks Germany in the list of all prices. */
    private static void chooseGermany() {
        ListView list = (ListView) latest(CountryPriceDialog.class).findViewById(R.id.countrySelectorDialogList);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows the adapter reports as disabled are skipped, and Germany is matched by its
            // alpha-2 code, ignoring case.
            if (a.isEnabled(i) && "de".equalsIgnoreCase(((CountryInfo) a.getItem(i)).getAlpha2())) {
                list.performItemClick(null, i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no Germany in the list");
    }

    /**
     * Opens the slider menu through its toggle, then clicks the row whose SliderMenuItem label
     * equals the given text, failing if none does.
     */
    private static void menu(ExampleHostActivity host, String label) {
        host.findViewById(R.id.exampleMenuToggle).performClick();
        ListView list = (ListView) host.findViewById(R.id.sliderItemsView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (label.equals(((com.calsatra.lib.slidermenu.SliderMenuItem) item).getLabel())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static void pick(Dialog d, int listId, String text) {
        ListView list = (ListView) d.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on String.valueOf(item), so a plan is found only if its item's
            // toString equals the plan name.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    /**
     * The details dialog is recognised by containing the countryPriceDetailsLabel view rather than
     * by its class, and it returns null if none is showing.
     */
    private static Dialog details() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.countryPriceDetailsLabel) != null) return d;
        }
        return null;
    }

    /** The last shown dialog of this kind that is still showing (waits for it). */
    private static <T extends Dialog> T latest(Class<T> type) {
        Wait.until(() -> find(type) != null);
        return find(type);
    }

    private static <T extends Dialog> T find(Class<T> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Scanning from the end returns the most recently shown dialog of the type that still
        // shows, and null if none does.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && all.get(i).isShowing()) return type.cast(all.get(i));
        }
        return null;
    }

    /** Waits for an info or warning dialog with this message. */
    private static void waitForMessage(String text) throws InterruptedException {
        // Only showing dialogs whose dialog_message view is a TextView count, and its text must
        // equal the expected message exactly.
        Wait.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.dialog_message) instanceof TextView
                && text.equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString())));
    }

}
