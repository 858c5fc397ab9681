/*
 * Checks how a tap on a number in a contact's card is routed: to the system dialler, to a warning
 * dialog or to ActCall. setUp builds two cards, one for contact 7 and one for the service entry
 * ser102. Between taps, the tests change the login, the SIP-or-GSM mode, registration and balance.
 * Started intents tell GSM calls (tel: data or ACTION_CALL) apart from SIP calls (ActCall with a
 * number extra).
 */
package com.calsatra.ipphone.call;

import static com.calsatra.ipphone.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.detailactivity.SettingsSipOrGsm;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.sip.ActCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import calsatra.ipphone.sipua.R;

/** HostCall.startCall, started from a contact's card. */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {
    /**
     * The number lists of the two cards, kept for the whole test so each call() taps the same
     * first row.
     */
    private ListView anna, balance;

    @Before
    public void setUp() throws Exception {
        fresh();
        anna = numbers(contact(7, "Anna", "+7 916 123-45-67"));
        // ser102 names a service entry; no device contact is inserted for it.
        balance = numbers("ser102");
        // Empties the started-activity queue so each test's nextActivity() sees only what its own
        // taps start.
        shadowOf(app()).clearNextStartedActivities();
    }

    private static ListView numbers(String id) {
        ContactDetail card = Robolectric.buildActivity(ContactDetail.class,
                new Intent(app(), ContactDetail.class).putExtra("idContact", id)).setup().get();
        return (ListView) card.findViewById(R.id.lvDetailContact);
    }

    private static void call(ListView lv) {
        // Taps the first number of a card and idles so any dialog or intent it causes is in place.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        idle();
    }

    /**
     * Opens the SIP-or-GSM menu, picks an entry, confirms it and returns that dialog, which tests
     * compare with dialog() to see whether anything new appeared.
     */
    private static AlertDialog sipOrGsm(MainActivity main, int choice) {
        shadowOf(main).clickMenuItem(R.id.btnSetSipOrGsm);
        AlertDialog d = (AlertDialog) dialog();
        shadowOf(d).clickOnItem(choice);
        press(d);
        return d;
    }

    @Test
    public void loggedOutCallsGoOverGsmOnly() {
        MainActivity main = openMain();
        // Asking for SIP only while logged out shows a warning and leaves SIP_OR_GSM unset, read
        // back as the empty default.
        AlertDialog choice = sipOrGsm(main, 0);
        assertEquals(main.getString(R.string.message_no_auth_only_gsm),
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        assertEquals("", get("SIP_OR_GSM"));
        choice = sipOrGsm(main, 2);
        assertSame(choice, dialog()); // GSM only: no warning
        shadowOf(app()).clearNextStartedActivities();

        call(anna);
        // The logged-out warning has a don't-show-again box; checking it before confirming skips
        // the warning on later calls.
        AlertDialog noAuth = (AlertDialog) dialog();
        ((CheckBox) noAuth.findViewById(R.id.chbMessageNoAuth)).setChecked(true);
        press(noAuth);
        assertEquals(Intent.ACTION_CALL, nextActivity().getAction());
        call(anna); // "don't show again": straight to GSM
        assertSame(noAuth, dialog());
        assertEquals("tel:+79161234567", nextActivity().getDataString());

        // A service number cannot go over GSM: the tap shows a toast and starts no activity.
        call(balance);
        assertEquals(app().getString(R.string.error_call_service_number_gsm), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void loggedInRoutesByModeRegistrationAndBalance() {
        // A balance of 0 lets the test reach the no-money warning once registered.
        login("0");
        ListView modes = (ListView) Robolectric.buildActivity(SettingsSipOrGsm.class).setup().get()
                .findViewById(R.id.lvSettingSipOrGsm);
        modes.performItemClick(null, 1, 1); // SIP, else GSM
        // Not registered yet, so SIP-else-GSM dials over GSM without asking.
        call(anna);
        assertEquals("tel:+79161234567", nextActivity().getDataString());

        sipOrGsm(openMain(), 0); // SIP only
        assertEquals("0", get("SIP_OR_GSM"));
        shadowOf(app()).clearNextStartedActivities();
        call(anna); // not registered yet
        AlertDialog gsm = (AlertDialog) dialog();
        assertEquals(app().getString(R.string.now_time_only_gsm),
                ((TextView) gsm.findViewById(R.id.errorSipRegDialog)).getText().toString());
        press(gsm);
        assertEquals("tel:+79161234567", nextActivity().getDataString());

        // Registers the SIP service, so later calls can take the SIP path.
        startSip();
        call(anna); // registered, but the balance is 0
        AlertDialog noMoney = (AlertDialog) dialog();
        assertEquals(app().getString(R.string.error_balance_null), shadowOf(noMoney).getMessage().toString());
        press(noMoney);
        assertEquals(Intent.ACTION_CALL, nextActivity().getAction());
        call(balance); // service numbers need no balance
        Intent sip = nextActivity();
        assertEquals(ActCall.class.getName(), sip.getComponent().getClassName());
        // The ser prefix is dropped: ser102 is called as 102, with typeCall 1.
        assertEquals("102", sip.getStringExtra("number"));
        assertEquals(1, sip.getIntExtra("typeCall", -1));

        set("Balance", "150.00");
        // With a positive balance the call goes to SIP, with the number in +7 form as the extra.
        call(anna);
        assertEquals("+79161234567", nextActivity().getStringExtra("number"));
        modes.performItemClick(null, 2, 2); // GSM only
        call(anna);
        assertEquals("tel:+79161234567", nextActivity().getDataString());
    }
}
