/*
 * Robolectric tests that drive the balance, payment, services and statistics screens through
 * MainActivity's navigation drawer and check the results against the HTTP server that Jobs starts
 * before each test. Each test builds its own MainActivity, opens a drawer row with Jobs.open and
 * clicks views. It then waits with Wait.until or Jobs.awaitStarted for a network reply or for the
 * next started activity. Robolectric only records the activities a click starts, so the tests
 * build each started screen by hand from the captured Intent. Logged-in state comes either from
 * Jobs.login or from writing the login preferences directly.
 */
package com.calsatra.ipphone.balance;

import com.calsatra.testing.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.BalanceInvest;
import com.calsatra.ipphone.detailactivity.KritBalance;
import com.calsatra.ipphone.detailactivity.Partnership;
import com.calsatra.ipphone.detailactivity.SevicesDetail;
import com.calsatra.ipphone.fragments.FragmentPayment;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.userinfo.LoginWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import calsatra.ipphone.sipua.R;

/** Balance, payment, services and statistics, each from its drawer row against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BalanceJobsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the server up, empty contacts, call log
        // and SMS providers, and the app's kept preferences forgotten. Without it, accounts and
        // preferences would leak from one test into the next.
        Jobs.setUp();
    }

    /**
     * Reads the current text of a TextView under root. A wrong id fails at once: the cast throws
     * when the id names another kind of view, and a missing view gives a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceIsFetchedShownAndStoredAndItsScreensOpen() throws Exception {
        String login = Jobs.register(); // the prefs the login writes first: account, password, auth_mode
        // These are written before MainActivity is built, so the screens it creates see a
        // logged-in account without going through LoginWindow. auth_mode 1 is the same value that
        // Jobs.login asserts after a real login.
        Jobs.prefs().edit().putString("Login", login).putString("Password", Jobs.PASSWORD).putInt("auth_mode", 1).commit();
        MainActivity main = Jobs.main();
        // Drawer row 8 is the balance screen. Before any refresh, its current-balance field is
        // still empty.
        View v = Jobs.open(main, 8).getView();
        assertEquals("", text(v, R.id.tvCurrentBalance));
        assertEquals("Тарифный план", text(v, R.id.tvTPlan)); // the row's own label

        // The refresh goes over the network, so the test polls until the new account's balance
        // appears instead of asserting right after the click.
        v.findViewById(R.id.btnRefreshBalance).performClick();
        Wait.until(() -> text(v, R.id.tvCurrentBalance).equals("0.00"));
        assertEquals("0.00", Jobs.prefs().getString("Balance", null)); // HostCall's SIP balance check reads it
        assertEquals("руб.", text(v, R.id.tvCRCYBalance));
        // The personal-account line must end with a space followed by exactly eight digits.
        assertTrue(text(v, R.id.tvPersonalAccount).matches(".* \\d{8}"));

        v.findViewById(R.id.llKritBalance).performClick();
        // The click only records an Intent, so KritBalance is built from that Intent to check what
        // the started screen shows.
        Activity krit = Robolectric.buildActivity(KritBalance.class, Jobs.awaitStarted(main)).setup().get();
        assertTrue(text(krit.getWindow().getDecorView(), R.id.kritBalanceTvBalance).contains("0.00"));

        v.findViewById(R.id.llBtnBalanceInvest).performClick();
        Activity invest = Robolectric.buildActivity(BalanceInvest.class, Jobs.awaitStarted(main)).setup().get();
        invest.findViewById(R.id.tvInvestHow).performClick();
        // checkSite asserts that the Intent targets AuthGoToSite with this url extra. It then runs
        // that activity and checks that the browser gets the page with a session the billing page
        // accepts.
        Jobs.checkSite(Jobs.awaitStarted(invest), "http://www.telapp.example/index/partnership_invest");

        v.findViewById(R.id.llBtnPartnership).performClick();
        Activity partner = Robolectric.buildActivity(Partnership.class, Jobs.awaitStarted(main)).setup().get();
        partner.findViewById(R.id.tvPartnerHow).performClick();
        Jobs.checkSite(Jobs.awaitStarted(partner), "http://www.voip-provider.example/index/partnership_info");
    }

    /**
     * Taps top-up on the balance screen and returns the view of the fragment that replaces it in
     * content_frame. Idling the main looper lets the fragment transaction commit before the
     * instanceof check.
     */
    private static View payment(MainActivity main) {
        Jobs.open(main, 8).getView().findViewById(R.id.btnBalanceTopUp).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPayment);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void chronopayOpensTheOrderPageForTheTypedSum() throws Exception {
        Jobs.login();
        MainActivity main = Jobs.main();
        View v = payment(main);
        ((RadioButton) v.findViewById(R.id.payment_radio_button_chronopay)).setChecked(true);
        ((EditText) v.findViewById(R.id.editSum)).setText("500");
        v.findViewById(R.id.payBtn).performClick();

        Intent page = Jobs.awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getDataString();
        // With 500 typed, the order URL carries the sum with two decimals, 500.00, followed by an
        // order id that the test does not pin.
        assertTrue(url, url.startsWith("https://www.billing-site.example/chronopay?product_id=balance_rub&product_price=500.00&order_id="));
        // Fetching the order page confirms that the server recorded an unpaid order for the same
        // sum.
        assertTrue(Jobs.get(url).contains("на 500.00 RUB. Статус: не оплачен."));
    }

    @Test
    public void smsPaymentSendsItsSmsAndReportsSentAndDelivered() throws Exception {
        Jobs.login();
        MainActivity main = Jobs.main();
        View v = payment(main);
        EditText sum = (EditText) v.findViewById(R.id.editSum);
        sum.setText("5"); // below the minimum of 10: no SMS
        v.findViewById(R.id.payBtn).performClick();
        // Even an invalid sum goes through the confirmation dialog first; the error toast appears
        // only after the positive button is pressed.
        AlertDialog confirm = Jobs.awaitDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.correct_sum_pay), ShadowToast.getTextOfLatestToast());

        sum.setText("150");
        v.findViewById(R.id.payBtn).performClick();
        // Passing the first dialog makes awaitDialog wait for a new one, instead of returning the
        // old dialog, which is still the latest.
        Jobs.awaitDialog(confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric's SmsManager shadow records the message instead of sending it. The test
        // later fires the sent and delivery PendingIntents by hand to play the radio's replies.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertNotNull(sms);
        assertEquals("3116", sms.getDestinationAddress());
        String account = Jobs.prefs().getString("Account", "?");
        // The text is a fixed keyword, then the Account preference stored at login, then the sum,
        // separated by single spaces.
        assertEquals("calsatra " + account + " 150", sms.getText());

        sms.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("SMS «calsatra " + account + " 150» на номер 3116 отправлено", ShadowToast.getTextOfLatestToast());
        // Delivery reported with RESULT_CANCELED must yield the not-delivered toast, and RESULT_OK
        // the delivered one. Both are sent through the same PendingIntent.
        sms.getDeliveryIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("на номер 3116 не доставлено"));
        sms.getDeliveryIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("на номер 3116 доставлено"));
    }

    @Test
    public void servicesShowTheirFiveViewsAndSiteLinks() throws Exception {
        // Row 10 is the services screen. While logged out, its SIP-device row leads to LoginWindow
        // instead of the detail screen.
        MainActivity out = Jobs.main();
        Jobs.open(out, 10).getView().findViewById(R.id.llBtnMySipDevice).performClick();
        assertEquals(LoginWindow.class.getName(), Jobs.awaitStarted(out).getComponent().getClassName());

        String login = Jobs.login();
        String sip = Jobs.prefs().getString("CalsatraSip", "?");
        MainActivity main = Jobs.main();
        View v = Jobs.open(main, 10).getView();
        int[] rows = {R.id.llBtnMyNumberCalsatra, R.id.llBtnMyVirtualNumber, R.id.llBtnMyCallNumber, R.id.llBtnMySmsNumber,
                R.id.llBtnMySipDevice};
        // The array has six slots so that views[i + 1] matches the position extra, which counts
        // from 1; views[0] stays null.
        SevicesDetail[] views = new SevicesDetail[6];
        for (int i = 0; i < rows.length; i++) {
            v.findViewById(rows[i]).performClick();
            Intent intent = Jobs.awaitStarted(main);
            // The five rows must carry positions 1 to 5, in the order of the rows array.
            assertEquals(i + 1, intent.getIntExtra("position", 0));
            views[i + 1] = Robolectric.buildActivity(SevicesDetail.class, intent).setup().get();
        }
        assertEquals("sip: " + sip + "@sip.provider.example", text(views[1].getWindow().getDecorView(), R.id.tvServicesRed3));
        views[1].findViewById(R.id.tvSiteMore).performClick();
        Jobs.checkSite(Jobs.awaitStarted(views[1]), "https://www.provider.example/index/sip_configure2");
        views[2].findViewById(R.id.tvServicesRed).performClick();
        Jobs.checkSite(Jobs.awaitStarted(views[2]), "https://www.provider.example/index/virtual_number");
        // The third and fourth detail screens reuse lvServicesNum. The access list is expected to
        // hold 18 rows and the SMS list 3, and the first SMS row ends with the account login.
        ListView access = (ListView) views[3].findViewById(R.id.lvServicesNum);
        assertEquals(18, access.getAdapter().getCount());
        ListView sms = (ListView) views[4].findViewById(R.id.lvServicesNum);
        assertEquals(3, sms.getAdapter().getCount());
        assertEquals("+70000000001, sms: @" + login, text(sms.getAdapter().getView(0, null, sms), R.id.tvServicesNumber));
        assertEquals(sip, text(views[5].getWindow().getDecorView(), R.id.tvUserId));
        assertEquals(View.VISIBLE, views[5].findViewById(R.id.llSipDevices).getVisibility());
    }

    @Test
    public void statisticsOpenTheSiteOrLoginWindow() throws Exception {
        // Row 9 is statistics. Logged out, opening it starts LoginWindow and finishes
        // MainActivity. Logged in, MainActivity stays open and the site button goes through
        // AuthGoToSite.
        MainActivity out = Jobs.main();
        Jobs.open(out, 9);
        assertEquals(LoginWindow.class.getName(), Jobs.awaitStarted(out).getComponent().getClassName());
        assertTrue(out.isFinishing());

        Jobs.login();
        MainActivity main = Jobs.main();
        Jobs.open(main, 9).getView().findViewById(R.id.llBtnGoToSiteStat).performClick();
        Jobs.checkSite(Jobs.awaitStarted(main), "https://account.example/main-menu/stats");
        assertFalse(main.isFinishing());
    }
}
