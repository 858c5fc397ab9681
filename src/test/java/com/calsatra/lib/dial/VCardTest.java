/*
 * Tests VCardHelper, which turns a message body holding a vCard into a labelled button and hides
 * the plain text view; for any other text it shows the text and hides the button. Clicking the
 * button opens an import dialog, and its checked fields end up as extras of a contact insert
 * intent; a card that cannot be read gets a warning instead. The simple-string and link forms are
 * checked as well.
 */
package com.calsatra.lib.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calsatra.lib.Contacts.vCard.VCardHelper;
import com.calsatra.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VCardTest {
    /**
     * A version 2.1 card with CRLF line ends, a quoted-printable UTF-8 title, a CELL phone, a
     * WORK,VOICE phone and one email.
     */
    private static final String CARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann\r\nFN:Ann Lee\r\nORG:Calsatra\r\n"
            + "TITLE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=D0=98=D0=BD=D0=B6=D0=B5=D0=BD=D0=B5=D1=80\r\n"
            + "TEL;CELL:+15550001\r\nTEL;TYPE=WORK,VOICE:+15550009\r\nEMAIL;INTERNET:ann@example.com\r\nEND:VCARD\r\n";

    /**
     * JUnit creates a new test instance for each test, so every test gets its own activity and
     * views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TextView button = new TextView(activity);
    private final TextView text = new TextView(activity);

    @Test
    public void cardInMessageImportsContact() {
        assertTrue(VCardHelper.vCardToButton(activity, CARD, button, text));
        // The label is "vCard: " followed by the FN value.
        assertEquals("vCard: Ann Lee", button.getText().toString());
        assertEquals(View.GONE, text.getVisibility());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The quoted-printable title has to come out as this UTF-8 text.
        assertEquals("Инженер", ((TextView) dialog.findViewById(R.id.importContactTitleView)).getText().toString());
        assertEquals(activity.getString(R.string.contacts_type_mobile),
                ((TextView) dialog.findViewById(R.id.importContactPhoneTypeView)).getText().toString());
        // The card holds only two phones, so the third phone row stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.importContactPhoneTerLayout).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.importContactEmailCheckBox)).setChecked(false);
        // With the email box unchecked, importing leaves the email out of the intent, which the
        // null EMAIL extra below confirms.
        dialog.findViewById(R.id.importContactImportButton).performClick();

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Calsatra", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("+15550001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The CELL phone goes first as mobile, and the WORK,VOICE phone goes second as work.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
        assertNull(insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void brokenCardWarnsAndOtherTextStays() {
        // Text that starts a card but lacks END and CRLF still makes a button; the problem only
        // shows on click, as the bad-vCard text found anywhere in the dialog's views.
        assertTrue(VCardHelper.vCardToButton(activity, "BEGIN:VCARD\nFN:Ann", button, text));
        button.performClick();
        assertNotNull(Dial.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.contact_bad_vcard)));

        // Text that is not a card returns false and flips the views: the text is shown and the
        // button is gone.
        assertFalse(VCardHelper.vCardToButton(activity, "Hello", button, text));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("Hello", VCardHelper.vCardToSimpleString("Hello"));
        assertEquals("vCard: Ann Lee", VCardHelper.vCardToSimpleString(CARD));

        // In link form, the markup in FN is shown as literal characters rather than rendered.
        assertTrue(VCardHelper.vCardToLink(activity, CARD.replace("FN:Ann Lee", "FN:<b>Tom & Jerry</b>"), button, text));
        assertEquals("vCard: <b>Tom & Jerry</b>", button.getText().toString());
    }
}
