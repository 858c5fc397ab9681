/*
 * Checks country lookup for the dialer: picking a country in the dial pad's selector dialog,
 * finding the country of a phone number, and mapping alpha codes to flag drawables under a locale
 * whose case rules differ.
 */
package com.calsatra.lib.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CountriesTest {
    @Test
    public void countryPickedOnDialPadStartsTheNumber() throws Exception {
        // prepare() has to run before start(), because it grants the phone permissions and
        // installs the phone book that the dial pad reads.
        Dial.prepare();
        ExampleHostActivity host = Dial.start();
        LinearLayout button = (LinearLayout) host.findViewById(R.id.dialerCountryButton);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.countrySelectorDialogList);
        // Row 0 is a header, so the adapter reports it as disabled and a click on it picks
        // nothing.
        assertFalse(list.getAdapter().isEnabled(0)); // the "popular" header
        // Position 4 is expected to hold the country with code 380; the position and the id are
        // both passed as 4.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        // Idling the main looper lets the pick reach the number field, the flag and the dialog
        // before the asserts run.
        Dial.idle();
        assertEquals("+380", ((EditText) host.findViewById(R.id.dialerNumberEdit)).getText().toString());
        assertEquals(R.drawable.flag_ua, shadowOf(((ImageView) button.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void countryOfANumber() {
        Context c = RuntimeEnvironment.getApplication();
        // Both numbers share the code +7, so the country is chosen by the digits that follow it,
        // and the spaces, brackets and dashes in the first number are ignored; the same holds for
        // +1 in the next two lines.
        assertEquals("kz", CountriesInfo.getCountryInfo(c, "+7 (701) 123-45-67").getAlpha2());
        assertEquals("ru", CountriesInfo.getCountryInfo(c, "+79031234567").getAlpha2());
        assertEquals("ca", CountriesInfo.getCountryInfo(c, "+14165550000").getAlpha2());
        assertEquals("us", CountriesInfo.getCountryInfo(c, "+12125550000").getAlpha2());
        assertEquals("af", CountriesInfo.getCountryInfo(c, "+93201234567").getAlpha2());
        // A number without a plus sign still resolves to an entry, and that entry's flag is
        // expected to be this one.
        assertEquals(R.drawable.flag_calsatra, CountriesInfo.getCountryInfo(c, "123456").getFlagResourceID());
        assertEquals(CountriesInfo.getDefault(), CountriesInfo.getCountryInfo(c, "+0123"));
        assertEquals(CountriesInfo.getDefault(), CountriesInfo.getCountryInfo(c, "5550"));
        assertEquals("al", CountriesInfo.getCountryWithID(c, 12).getAlpha2());
    }

    @Test
    public void flagsOfCapitalCodesUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals(R.drawable.flag_it, CountryInfo.flagResIdForAlpha("IT"));
            // Under the tr locale a plain toLowerCase turns "I" into a dotless i, so getting "in"
            // and the right flag here shows that the code lowers the case without using the
            // default locale.
            CountryInfo india = new CountryInfo(0, "India", "IN", "IND", "91", 12, 12);
            assertEquals("in", india.getAlpha2());
            assertEquals(R.drawable.flag_in, india.getFlagResourceID());
        } finally {
            // Restoring the locale in finally keeps tr from leaking into later tests, even when an
            // assert fails.
            Locale.setDefault(locale);
        }
    }
}
