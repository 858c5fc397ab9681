/*
 * Robolectric tests for the tariffs screen, which is drawer row 3. They cover filtering the
 * country list, the per-country price dialog, the price-by-number dialog and the change of plan
 * started from it. The tariffs helper opens the row, waits until the eight countries have loaded
 * and been kept in the Json_tariffs preference, and then types into the search field. That single
 * field drives both the country filter and the number that getNumberPricebtn looks up. One test
 * runs logged in and sees its current plan, which it then changes. The other runs logged out and
 * sees every plan together with a login prompt.
 */
package com.calsatra.ipphone.balance;

import com.calsatra.testing.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.DetailTPlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calsatra.ipphone.sipua.R;

/** The tariffs screen (drawer row 3): country list, a country's prices, a number's price, change of plan. */
@RunWith(RobolectricTestRunner.class)
public class TariffsJobsTest {
    @Before
    public void setUp() throws Exception {
        Jobs.setUp();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tariffs screen once its country list has loaded; the number field holds {@code input}. */
    private static View tariffs(String input) throws Exception {
        // Jobs.main builds a fresh MainActivity on each call, so every test starts from an
        // unfiltered, freshly loaded list.
        View v = Jobs.open(Jobs.main(), 3).getView();
        ListView countries = (ListView) v.findViewById(android.R.id.list);
        Wait.until(() -> countries.getAdapter().getCount() == 8); // the countries of tariffs.txt
        // A non-empty Json_tariffs shows that the fetched list was also kept in preferences, not
        // only placed in the adapter.
        assertFalse(Jobs.prefs().getString("Json_tariffs", "").isEmpty());
        ((EditText) v.findViewById(R.id.etInputCountry)).setText(input);
        return v;
    }

    @Test
    public void countryPricesNumberPriceAndChangeOfPlanLoggedIn() throws Exception {
        Jobs.login();
        View v = tariffs("germ");
        ListView countries = (ListView) v.findViewById(android.R.id.list);
        // Typing germ narrows the eight countries down to the one whose name starts with Germ, so
        // the filter ignores case.
        assertEquals(1, countries.getAdapter().getCount());
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        AlertDialog prices = Jobs.awaitDialog(null);
        // getRootView climbs from a view known to be inside the dialog up to the dialog's whole
        // layout, where the title lives.
        View dialog = prices.findViewById(R.id.lvCountryTariffs).getRootView();
        assertEquals("Germany (+49)", text(dialog, R.id.tvTitleDialogCountryTariffs));
        ListView plans = (ListView) prices.findViewById(R.id.lvCountryTariffs);
        assertEquals(3, plans.getAdapter().getCount());
        // Row 1 of the three plans is the economy plan. Its mobile and landline prices show two
        // decimals followed by the currency code.
        View economy = plans.getAdapter().getView(1, null, plans);
        assertEquals("Экономный", text(economy, R.id.tvTariffTitle));
        assertEquals("5.50 RUB", text(economy, R.id.tvTariffMobile));
        assertEquals("1.00 RUB", text(economy, R.id.tvTariffLandline));
        prices.dismiss();

        ((EditText) v.findViewById(R.id.etInputCountry)).setText("+49 151 2345678");
        v.findViewById(R.id.getNumberPricebtn).performClick();
        // Passing the dismissed price dialog makes the wait skip it and return the new number
        // dialog.
        AlertDialog number = Jobs.awaitDialog(prices);
        View d = number.findViewById(R.id.tvTariffCurrentTP).getRootView();
        // The spaces typed in the field are dropped, so the dialog shows the number as the plus
        // sign followed by digits only.
        assertEquals("+491512345678", text(d, R.id.tvTariffByNumberPhone));
        assertEquals("Базовый", text(d, R.id.tvTariffCurrentTP));
        assertTrue(text(d, R.id.tvDialogTariffPriceCurrent).startsWith("6.50 rub"));
        assertTrue(text(d, R.id.tvTPOtherFirst).endsWith("Экономный"));
        assertTrue(text(d, R.id.tvTPOtherSecond).endsWith("Посекундный"));
        assertTrue(text(d, R.id.tvTPOtherSecondPrice).startsWith("7.00 rub"));
        // With three plans in all, the current plan plus the two others leave the third row
        // hidden.
        assertEquals(View.GONE, d.findViewById(R.id.llTpThird).getVisibility());

        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // change of plan
        ShadowLooper.idleMainLooper();
        // The change of plan is started from the hosting MainActivity, which is v's context, and
        // DetailTPlan is built from that Intent.
        Intent change = Jobs.awaitStarted((Activity) v.getContext());
        Activity plan = Robolectric.buildActivity(DetailTPlan.class, change).setup().get();
        ListView list = (ListView) plan.findViewById(R.id.detailTPlanList);
        Wait.until(() -> list.getAdapter().getCount() == 3);
        // Row 2 is the per-second plan, and picking it asks for confirmation. The change then
        // completes asynchronously, so the test waits for TplanId to become 3 before it checks the
        // plan name and the toast.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Jobs.awaitDialog(number).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "3".equals(Jobs.prefs().getString("TplanId", null)));
        assertEquals("Посекундный", Jobs.prefs().getString("Tplan", null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Посекундный"));
    }

    @Test
    public void numberPriceLoggedOutShowsOtherPlansLoginPromptAndCall() throws Exception {
        View v = tariffs("4915");
        assertFalse(v.findViewById(R.id.getNumberPricebtn).isEnabled()); // five digits or fewer: no lookup
        ((EditText) v.findViewById(R.id.etInputCountry)).setText("+49 30 1234567");
        v.findViewById(R.id.getNumberPricebtn).performClick();
        AlertDialog number = Jobs.awaitDialog(null);
        View d = number.findViewById(R.id.tvTariffCurrentTP).getRootView();
        // Logged out, there is no current plan, so its block is gone. All three plans are listed
        // as others, and the auth error text is shown.
        assertEquals(View.GONE, d.findViewById(R.id.llCurrentTp).getVisibility());
        assertTrue(text(d, R.id.tvTPOtherFirst).endsWith("Базовый"));
        assertTrue(text(d, R.id.tvTPOtherFirstPrice).startsWith("1.20 rub"));
        assertTrue(text(d, R.id.tvTPOtherSecond).endsWith("Экономный"));
        assertTrue(text(d, R.id.tvTPOtherThird).endsWith("Посекундный"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvTariffErrorAuth).getVisibility());

        d.findViewById(R.id.ivBtnCallingFromTariff).performClick(); // logged out: GSM only, after a notice
        // Confirming the notice starts a plain ACTION_CALL whose tel: URI holds the number without
        // its spaces.
        Jobs.awaitDialog(number).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = Jobs.awaitStarted((Activity) v.getContext());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+49301234567", call.getDataString());
    }
}
