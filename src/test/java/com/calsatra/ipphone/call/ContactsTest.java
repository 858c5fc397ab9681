/*
 * Drives the contacts tab, the favourites tab and a contact's detail card through Robolectric,
 * using two contacts that setUp writes into the device provider. Each test opens a screen with the
 * Fixtures helpers and waits or idles the main looper until lists reload. It then acts on views
 * and checks the started intents, the dialogs shown and the app's favourites table. Started
 * activities are read in order from the application shadow, so tests clear that queue before the
 * action whose intent they check.
 */
package com.calsatra.ipphone.call;

import com.calsatra.testing.Wait;

import static com.calsatra.ipphone.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.sip.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import calsatra.ipphone.sipua.R;

/** The contacts and favourites tabs and the contact's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Id string of contact 7 as returned by contact(); tests compare it with the idContact extra
     * of detail intents and use it to open the card.
     */
    private String anna;

    @Before
    public void setUp() throws Exception {
        // Must run before the inserts: it registers the providers that contact() writes into.
        fresh();
        // Contact 7 gets two phone rows and contact 8 gets one, so the card test can expect two
        // numbers.
        anna = contact(7, "Anna", "+7 916 123-45-67", "8 495 111-22-33");
        contact(8, "Boris", "+7 903 555-66-77");
    }

    @Test
    public void contactsTabFiltersOpensAddsAndCalls() throws Exception {
        MainActivity main = openMain();
        View phone = tab(main, 1).getView();
        ListView lv = (ListView) phone.findViewById(android.R.id.list);
        Wait.until("contacts loaded", () -> lv.getAdapter().getCount() == 5); // two + three service numbers

        phone.findViewById(R.id.llBtnDialPad).performClick();
        // After this input the assertions expect only contact 8 to remain in the list.
        dial(phone, "8903");
        Wait.until("filtered", () -> lv.getAdapter().getCount() == 1);
        assertEquals("Boris", ((Contact) lv.getAdapter().getItem(0)).getName());
        // Drops intents started while loading, so nextActivity() returns the one the row tap
        // starts.
        shadowOf(app()).clearNextStartedActivities();

        lv.performItemClick(null, 0, 0);
        Intent detail = nextActivity();
        assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("8", detail.getStringExtra("idContact"));

        // The add button hands the digits typed so far to the system insert screen as the phone
        // extra.
        phone.findViewById(R.id.btnAddContactPhone).performClick();
        Intent add = nextActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("8903", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Appended to the earlier 8903, the field holds 89035556677; the assertion below expects
        // the GSM call to go to +79035556677, with the leading 8 given as +7.
        dial(phone, "5556677");
        phone.findViewById(R.id.llBtnDialCall).performClick();
        AlertDialog noAuth = (AlertDialog) dialog(); // logged out: GSM only
        // The positive button of the logged-out warning places the call through the system
        // dialler, seen as a tel: intent.
        press(noAuth);
        assertEquals("tel:+79035556677", nextActivity().getDataString());
    }

    @Test
    public void rowTappedWhileTheFilterRunsOpensTheContactShown() throws Exception {
        MainActivity main = openMain();
        View phone = tab(main, 1).getView();
        ListView lv = (ListView) phone.findViewById(android.R.id.list);
        Wait.until("contacts loaded", () -> lv.getAdapter().getCount() == 5);
        assertEquals("Anna", ((Contact) lv.getAdapter().getItem(0)).getName());
        shadowOf(app()).clearNextStartedActivities();

        phone.findViewById(R.id.llBtnDialPad).performClick();
        // The keys are clicked without idling the looper, so whatever filtering they start has not
        // reached the list yet.
        for (int key : new int[] {R.id.dialpadNumEight, R.id.dialpadNumNine, R.id.dialpadNumZero, R.id.dialpadNumThree})
            phone.findViewById(key).performClick(); // "8903": Boris only, once the filter's result is shown
        CountDownLatch filtered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after the work queued before it has finished; results posted back still wait on the
        // main looper, which is not idled.
        AsyncTask.SERIAL_EXECUTOR.execute(filtered::countDown); // runs after the filtering tasks' background work
        assertTrue(filtered.await(10, TimeUnit.SECONDS));
        // The tap must open the contact the stale row displays (7), not contact 8 from the pending
        // result.
        lv.performItemClick(null, 0, 0); // the row still shows Anna
        assertEquals(anna, nextActivity().getStringExtra("idContact"));
    }

    @Test
    public void favouritesSeededAddedAndRemoved() throws Exception {
        MainActivity main = openMain();
        // Switches to the third tab and idles so the favourites page and its list are loaded
        // before page 2 is read.
        main.findViewById(R.id.tab3).performClick();
        idle();
        ListView lv = (ListView) tab(main, 2).getView().findViewById(R.id.lvFavorites);
        // Each favourites row holds a left and a right entry; row 0 starts with two service
        // numbers.
        assertEquals(main.getString(R.string.ser_num_test), name(lv, 0, R.id.leftName));
        assertEquals(main.getString(R.string.ser_num_sup), name(lv, 0, R.id.rightName));

        // Row 1's left slot is empty, and its add control opens a contact picker.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.llLeftAddContact).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait also skips the loading dialog shown
        // before the picker.
        Wait.until("contact picker", () -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog));
        shadowOf((AlertDialog) dialog()).clickOnItem(0); // Anna
        assertEquals("Anna", name(lv, 1, R.id.leftName));

        // Choosing entry 0 of the long-press menu removes row 0's left favourite; the asserts show
        // the rest moving up one slot: the right entry moves left and the contact from row 1 moves
        // to the right.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.llLeftContact).performLongClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        assertEquals(main.getString(R.string.ser_num_sup), name(lv, 0, R.id.leftName));
        assertEquals("Anna", name(lv, 0, R.id.rightName));
        // Two rows remain in the table: one seeded service number and contact 7.
        assertEquals(2, favourites());
    }

    @Test
    public void favouritesReloadsLeaveNoCursorOpen() {
        MainActivity main = openMain();
        main.findViewById(R.id.tab3).performClick();
        idle();
        // Calls onResume again to force a second reload of the favourites.
        tab(main, 2).onResume();
        // Any close-guard report whose stack passes through selectFavoritesContact fails, with
        // that frame as the message.
        for (Throwable open : ShadowCloseGuard.getErrors())
            for (StackTraceElement at : open.getStackTrace())
                assertFalse(at.toString(), at.getMethodName().equals("selectFavoritesContact"));
    }

    /**
     * Builds a fresh row view, with no recycled view, for the given position and reads one of its
     * text views.
     */
    private static String name(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Counts rows of the app's favourites table directly, without going through the screens.
     */
    private static int favourites() {
        return DatabaseHelper.getInstance(app()).getReadableDatabase().query("tablefavcontacts", null, null, null,
                null, null, null).getCount();
    }

    @Test
    public void contactCardNumbersCallStarAndEdit() {
        ContactDetail card = Robolectric.buildActivity(ContactDetail.class,
                new Intent(app(), ContactDetail.class).putExtra("idContact", anna)).setup().get();
        assertEquals("Anna", ((TextView) card.findViewById(R.id.tvDetailContactName)).getText().toString());
        ListView lv = (ListView) card.findViewById(R.id.lvDetailContact);
        // One entry per phone row inserted in setUp.
        assertEquals(2, lv.getAdapter().getCount());

        // Tapping the second number, 8 495 111-22-33, and confirming the dialog dials it as
        // +74951112233.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        press(((AlertDialog) dialog()));
        assertEquals("tel:+74951112233", nextActivity().getDataString());

        View star = card.findViewById(R.id.ivContactFavorite);
        // The star toggles a favourites row: the first tap adds one and the second removes it.
        star.performClick();
        assertEquals(1, favourites());
        star.performClick();
        assertEquals(0, favourites());

        // Editing opens the contact's system entry, whose URI is the contacts content URI with the
        // id appended.
        card.findViewById(R.id.ivEditContact).performClick();
        Intent edit = nextActivity();
        assertEquals(Intent.ACTION_VIEW, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + anna, edit.getDataString());
    }
}
