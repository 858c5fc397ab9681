/*
 * Tests the library's contact pickers, the autocomplete adapter and the contact toast against a
 * PhoneBook filled in prepare() with three phones. The picker tests build the activities, wait for
 * their lists to load asynchronously, type filters and click rows, then read the result intent's
 * contactN extras. SlowBook holds one filter query on a latch, so an older search finishes after a
 * newer one. After clicks, the shared idle() from Dial runs the main looper so that posted results
 * take effect.
 */
package com.calsatra.lib.dial;

import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Wait;
import static com.calsatra.lib.dial.Dial.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.Contacts.AutoComplete;
import com.calsatra.lib.Contacts.ContactDetails;
import com.calsatra.lib.Contacts.ContactDetailsToast;
import com.calsatra.lib.Contacts.ContactPicker;
import com.calsatra.lib.Contacts.ContactPickerMC;
import com.calsatra.lib.Dialogs.MyNumberDialog;
import com.calsatra.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ContactPickersTest {
    @Before
    public void prepare() throws Exception {
        // Dial.prepare() runs before the phones are added. Ids 1 to 3 give the three contacts
        // whose list count of 3 the tests wait for.
        Dial.prepare();
        PhoneBook.phone(1, "Ann Lee", "+15550001", Phone.TYPE_MOBILE);
        PhoneBook.phone(2, "Bob", "+15550002", Phone.TYPE_HOME);
        PhoneBook.phone(3, "Carl", "+79031234567", Phone.TYPE_WORK);
    }

    /** The address book, with the search for "5" held back until released. */
    public static class SlowBook extends PhoneBook {
        /**
         * "held" opens when the "5" query starts and "release" lets it finish. "slow" is volatile
         * because it is written on the query's thread and read by the test's wait.
         */
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        volatile Cursor slow;

        @Override
        public boolean onCreate() {
            return true; // keeps the book filled by prepare()
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the filter path for "5" is delayed, and every other query passes straight
            // through.
            if (!uri.getPath().equals("/data/phones/filter/5")) return super.query(uri, projection, selection, args, sortOrder);
            held.countDown();
            try {
                // The wait lasts at most 20 seconds, after which the query goes on even if it was
                // not released.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The cursor is kept so the test can tell whether it was closed or shown.
            return slow = super.query(uri, projection, selection, args, sortOrder);
        }
    }

    private static void click(ListView list, int position) {
        // The row view is built through the adapter so the click carries a real view, and the idle
        // lets the picker's posted work run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void myNumberDialogTakesContactFromPicker() throws Exception {
        ExampleHostActivity host = Dial.start();
        final String[] chosen = new String[1];
        // The callback stores the confirmed number so it can be checked after the positive button.
        MyNumberDialog dialog = new MyNumberDialog(host, number -> chosen[0] = number, null);
        dialog.show();
        // button2 opens the contact picker, which the test checks through the next started intent.
        dialog.findViewById(android.R.id.button2).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ContactPicker.class.getName(), open.getComponent().getClassName());

        // The picker is built from that same intent, so its result can be returned against it.
        ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, open).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ((EditText) picker.findViewById(android.R.id.edit)).setText("Ca");
        Wait.until(() -> list.getAdapter().getCount() == 1);
        click(list, 0);
        assertTrue(picker.isFinishing());
        // A single-choice pick finishes at once and puts the chosen contact under "contact0".
        assertEquals("Carl", ((ContactDetails) shadowOf(picker).getResultIntent().getSerializableExtra("contact0")).getName());

        // Feeding the result back into the host makes the dialog fill its field with the contact's
        // number.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("+79031234567", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("+79031234567", chosen[0]);
    }

    @Test
    public void pickerKeepsTheLatestSearchWhenAnOlderOneEndsLast() throws Exception {
        // Registered under the contacts authority, so the picker's queries reach SlowBook.
        SlowBook book = Robolectric.setupContentProvider(SlowBook.class, "com.android.contacts");
        ContactPicker picker = Robolectric.buildActivity(ContactPicker.class).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        EditText edit = (EditText) picker.findViewById(android.R.id.edit);
        edit.setText("5"); // every number has a 5
        // The test goes on only once the "5" search is held inside the provider.
        assertTrue(book.held.await(20, TimeUnit.SECONDS));
        // "55" matches "+15550001" and "+15550002" but not "+79031234567", so the newer search
        // shows 2 rows.
        edit.setText("55");
        Wait.until(() -> list.getAdapter().getCount() == 2);
        book.release.countDown();
        // The test waits until the old cursor is closed or the list changes. The count must still
        // be 2, showing that the late result did not replace the newer one.
        Wait.until(() -> book.slow != null && (book.slow.isClosed() || list.getAdapter().getCount() != 2));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void multiChoicePickerReturnsCheckedContacts() throws Exception {
        ContactPickerMC picker = Robolectric.buildActivity(ContactPickerMC.class).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Rows 0 and 2 stay checked, and row 1 is checked and then unchecked. Clicks alone do not
        // finish the multi-choice picker.
        click(list, 0);
        click(list, 2);
        click(list, 1);
        click(list, 1);
        assertFalse(picker.isFinishing());
        // button1 returns the checked contacts as contact0 and contact1, with nothing after them.
        picker.findViewById(android.R.id.button1).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Ann Lee", ((ContactDetails) result.getSerializableExtra("contact0")).getName());
        assertEquals("+79031234567", ((ContactDetails) result.getSerializableExtra("contact1")).getPhone());
        assertNull(result.getSerializableExtra("contact2"));
    }

    @Test
    public void multiChoicePickerClosesTheListsItLeaves() throws Exception {
        ActivityController<ContactPickerMC> controller = Robolectric.buildActivity(ContactPickerMC.class).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The cursor of the full list is kept so the test can check that the filter closed it.
        Cursor all = ((CursorAdapter) list.getAdapter()).getCursor();
        ((EditText) controller.get().findViewById(android.R.id.edit)).setText("Ca");
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertTrue(all.isClosed());
        // Destroying the activity must also close the cursor the list still holds.
        controller.pause().stop().destroy();
        assertTrue(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
    }

    @Test
    public void autoCompleteFindsContactsByNameAndNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoComplete adapter = new AutoComplete(activity, null);
        // what an AutoCompleteTextView does on each edit
        adapter.getFilter().filter("le");
        // "le" matches only the name "Ann Lee"; none of the numbers contains those letters.
        Wait.until(() -> adapter.getCount() == 1);
        ViewGroup row = (ViewGroup) adapter.getView(0, null, new ListView(activity));
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        // convertToString gives the phone number, which is what the field would be filled with.
        assertEquals("+15550001", adapter.convertToString((Cursor) adapter.getItem(0)));
        // "9031" matches by number, so only Carl's row remains.
        adapter.getFilter().filter("9031");
        Wait.until(() -> adapter.getCount() == 1 && adapter.convertToString((Cursor) adapter.getItem(0)).equals("+79031234567"));
        // under two characters every phone is offered
        assertEquals(3, adapter.runQueryOnBackgroundThread("5").getCount());
        // brackets are searched for as typed
        PhoneBook.phone(4, "Dana [home]", "+15550004", Phone.TYPE_HOME);
        // "[h" matches only "Dana [home]", with the bracket taken literally.
        adapter.getFilter().filter("[h");
        Wait.until(() -> adapter.getCount() == 1 && adapter.convertToString((Cursor) adapter.getItem(0)).equals("+15550004"));
        row = (ViewGroup) adapter.getView(0, null, new ListView(activity));
        assertEquals("Dana [home]", ((TextView) row.findViewById(R.id.nameView)).getText().toString());
    }

    @Test
    public void contactToastShowsNameNumberAndPhotoOfTheMatch() throws Exception {
        // A 20×10 PNG, so a bitmap width of 20 identifies this photo in the toast.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        PhoneBook.phone(4, "Dana", "+15550004", Phone.TYPE_MOBILE);
        PhoneBook.phone(5, "Dana Work", "+15550004", Phone.TYPE_WORK);
        PhoneBook.photo(5, png.toByteArray());
        Context context = RuntimeEnvironment.getApplication();

        // Both new contacts share the number; the lookup gives id 4, while the photo was stored
        // for id 5.
        ContactDetails details = new ContactDetails(context, "+15550004");
        assertEquals(4, details.getId());
        ContactDetailsToast.makeToast(context, details).show();
        ViewGroup shown = (ViewGroup) ShadowToast.getLatestToast().getView();
        // Child 1 holds the name and number on two lines, and child 0 holds the photo.
        assertEquals("Dana\n+15550004", ((TextView) shown.getChildAt(1)).getText().toString());
        assertEquals(20, ((BitmapDrawable) ((ImageView) shown.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // An unknown number falls back to the number as the name, with no image.
        ContactDetails unknown = new ContactDetails(context, "5550");
        assertEquals("5550", unknown.getName());
        assertNull(unknown.getImage());
    }
}
