/*
 * Exercises the dial pad fragment inside the example host: typing and erasing, the call intent,
 * the style switch, suggestions built from the call log and contacts with T9 search, the
 * SuggestionManager and its delegate, picking a contact, the SMS and save actions in the list
 * footer, and the title fragment. Each test gets a phone book filled by prepare() before it calls
 * Dial.start(), and settle() drains the background work afterwards. Small helpers press keys and
 * read the number field, the suggestion adapter and the flag resource from the host's views.
 */
package com.calsatra.lib.dial;

import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Wait;
import static com.calsatra.lib.dial.Dial.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.Dialer.DialerFragment;
import com.calsatra.lib.Dialer.SuggestionAdapter;
import com.calsatra.lib.Dialer.SuggestionItem;
import com.calsatra.lib.Dialer.SuggestionManager;
import com.calsatra.lib.Dialer.TitleFragment;
import com.calsatra.lib.R;
import com.calsatra.lib.User.UserBalance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    private ExampleHostActivity host;

    @Before
    public void prepare() throws Exception {
        Dial.prepare();
        // Two calls to the same number, at times 1000 and 2000, merge into one suggestion with the
        // count (2); the missed call at 3000 is the newest, so it comes first.
        PhoneBook.call("+79031234567", null, CallLog.Calls.OUTGOING_TYPE, 1000);
        PhoneBook.call("+79031234567", null, CallLog.Calls.INCOMING_TYPE, 2000);
        PhoneBook.call("+442070000000", "Office", CallLog.Calls.MISSED_TYPE, 3000);
        // Contact 1 has two numbers, so picking it asks which one to use; contact 3 has none and
        // only yields a toast.
        PhoneBook.phone(1, "John Smith", "+15550001", Phone.TYPE_MOBILE);
        PhoneBook.phone(1, "John Smith", "+15550009", Phone.TYPE_WORK);
        PhoneBook.phone(2, "Mary", "+15550002", Phone.TYPE_HOME);
        PhoneBook.phone(3, "Nobody", null, Phone.TYPE_HOME);
    }

    /** Ends the searches and reloads the test started, so that none lays out its screen in the next test's start. */
    @After
    public void settle() throws Exception {
        // a reload's result starts a search: two rounds
        for (int step = 0; step < 2; step++) {
            // A task queued on the serial executor runs only after every task queued before it, so
            // waiting on this latch waits out the pending loads and searches; idle() then delivers
            // their results on the main looper.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The 20 second bound turns a stuck task into a failed test instead of a hang.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            idle();
        }
    }

    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            // Only digits, '*' and '#' are handled: a digit maps to the id named "dialerBtn" plus
            // that digit, so '7' finds dialerBtn7.
            int id = c == '*' ? R.id.dialerBtnP : c == '#' ? R.id.dialerBtnHash
                    : host.getResources().getIdentifier("dialerBtn" + c, "id", host.getPackageName());
            host.findViewById(id).performClick();
        }
        // The looper is idled once, after every key in the string has been clicked.
        idle();
    }

    private String number() {
        return ((EditText) host.findViewById(R.id.dialerNumberEdit)).getText().toString();
    }

    private ListView list() {
        return (ListView) host.findViewById(R.id.dialerSuggestionList);
    }

    private SuggestionAdapter suggestions() {
        // The list carries extra header or footer views, so its adapter is a HeaderViewListAdapter
        // and the SuggestionAdapter has to be unwrapped from it.
        return (SuggestionAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private SuggestionItem item(int i) {
        return suggestions().getItem(i);
    }

    private int flag() {
        ViewGroup button = (ViewGroup) host.findViewById(R.id.dialerCountryButton);
        // The first child of the country button is its flag image; the shadow reports the drawable
        // resource the image was made from.
        return shadowOf(((ImageView) button.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private void clickSuggestion(int i) {
        // The row view is built fresh from the adapter, and the position and the id are both i.
        list().performItemClick(suggestions().getView(i, null, list()), i, i);
        idle();
    }

    @Test
    public void keysEraseClearPlusCallAndStyleSwitch() {
        host = Dial.start();
        keys("12");
        // A long press on 0 enters '+', which is why the field reads "12+*#".
        host.findViewById(R.id.dialerBtn0).performLongClick();
        keys("*#");
        assertEquals("12+*#", number());
        // Each short erase removes the last character, so two of them leave "12+"; the long erase
        // then clears the whole field and turns the call button off.
        host.findViewById(R.id.dialerErase).performClick();
        host.findViewById(R.id.dialerErase).performClick();
        assertEquals("12+", number());
        host.findViewById(R.id.dialerErase).performLongClick();
        assertEquals("", number());
        assertFalse(host.findViewById(R.id.dialerBtnCall).isEnabled());

        // Digits typed without '+' still select the flag by country, and the call goes out with a
        // leading plus, which appears as %2B in the tel: URI.
        keys("74951234567");
        assertEquals(R.drawable.flag_ru, flag());
        host.findViewById(R.id.dialerBtnCall).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:%2B74951234567", call.getData().toString());

        // a long press on # asks the host for the next style, which it stores and applies
        host.findViewById(R.id.dialerBtnHash).performLongClick();
        // The style id is stored in the host's preferences; 0 is the value read when the key is
        // missing.
        assertEquals(DialerFragment.DialerStyle.LIGHT_STYLE_ID, host.getSharedPreferences("ExampleHostPreferences", 0)
                .getInt(DialerFragment.DialerStyle.SETTINGS_KEY, 0));
        assertEquals(host.getResources().getColor(DialerFragment.DialerStyle.LIGHT_STYLE.backgroundColorRes()),
                ((ColorDrawable) host.findViewById(R.id.dialerRootLayout).getBackground()).getColor());
    }

    @Test
    public void suggestionsFromCallLogAndContactsWithT9() throws Exception {
        host = Dial.start();
        // empty field: the call log grouped by number, newest first, then the contacts by name
        Wait.until(() -> list().getAdapter() != null && suggestions() != null && suggestions().getCount() == 5);
        assertEquals("[Office]", item(0).getItemDisplayNames().toString());
        assertEquals("[John Smith]", item(2).getItemDisplayNames().toString());
        assertEquals(2, item(2).getItemNumbers().size());
        View merged = suggestions().getView(1, null, list());
        assertEquals("(2)", ((TextView) merged.findViewById(R.id.dialer_suggestion_count)).getText().toString());

        // T9 on names: 0 stands for the gap between words, a long key string stays a name search
        keys("564607648");
        // On the phone keys, 5646 spells the first name, 0 stands for the gap, and 7648 spells the
        // first four letters of the last name, which leaves a single match.
        Wait.until(() -> suggestions() != null && suggestions().getCount() == 1);
        assertEquals("[John Smith]", item(0).getItemDisplayNames().toString());
        clickSuggestion(0);
        // The chooser lists the contact's numbers in order; item 1 is the work number, which fills
        // the field and sets the US flag.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("+15550009", number());
        assertEquals(R.drawable.flag_us, flag());

        // digits of a number: the one matching call log number shows each of its calls
        host.findViewById(R.id.dialerErase).performLongClick();
        keys("9031");
        // "9031" lies inside +79031234567, and each of that number's two calls is shown, so there
        // are two rows and both start with that number.
        Wait.until(() -> suggestions() != null && suggestions().getCount() == 2
                && item(0).getItemNumbers().get(0).getPhone().equals("+79031234567"));
        clickSuggestion(0);
        assertEquals("+79031234567", number());
        assertEquals(R.drawable.flag_ru, flag());

        // a contact without a number only says so
        host.findViewById(R.id.dialerErase).performLongClick();
        // These keys spell the name of contact 3, the one stored without a number.
        keys("662639");
        Wait.until(() -> suggestions() != null && suggestions().getCount() == 1);
        clickSuggestion(0);
        assertEquals(host.getString(R.string.dialer_contact_no_numbers), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestionManagerLoadsBeforeItsDelegateAndNarrowsSevenToSevenNine() throws Exception {
        // A fourth call, to a number with a leading 8 and no plus, makes six items: three call-log
        // groups and three contacts.
        PhoneBook.call("89161234560", null, CallLog.Calls.OUTGOING_TYPE, 4000);
        SuggestionManager manager = new SuggestionManager(RuntimeEnvironment.getApplication());
        Object[] last = new Object[2];
        // The delegate keeps the last item list and the pattern of the number regex, or "" when no
        // regex is passed.
        SuggestionManager.Delegate delegate = (items, names, numbers) -> {
            last[0] = items;
            last[1] = numbers == null ? "" : numbers.pattern();
        };
        // both lists load, and are searched, before any delegate is set; the one set later gets
        // what they found
        manager.loadSource();
        // settle() drains the serial executor, so loading and the first search are finished before
        // the delegate is set.
        settle();
        manager.setDelegate(delegate);
        // Setting the delegate hands it the results found so far at once, without starting a new
        // search.
        assertEquals(6, ((List<?>) last[0]).size());
        manager.refreshForStringConstraint("7", false);
        Wait.until(() -> last[1].equals("7"));
        // "79" also stands for "89", which "7" did not find
        manager.refreshForStringConstraint("79", false);
        // The pattern accepts an optional plus followed by 7 or 8 and then 9, so the number
        // starting with 89 is now found as well.
        Wait.until(() -> last[1].equals("[+]?[78]9"));
        boolean found = false;
        for (Object item : (List<?>) last[0]) {
            for (SuggestionItem.PhoneNumberItem number : ((SuggestionItem) item).getItemNumbers()) {
                found |= number.getPhone().equals("89161234560");
            }
        }
        assertTrue(found);
    }

    @Test
    public void pickedContactSaveContactAndSms() {
        host = Dial.start();
        // The left control button starts the contact picker; answering with the content URI of
        // contact 2 fills in that contact's number.
        host.findViewById(R.id.dialerLeftControlButton).performClick();
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
        idle();
        assertEquals("+15550002", number());

        // a picker answer without a contact
        host.findViewById(R.id.dialerLeftControlButton).performClick();
        // A picker answer that carries no data yields the no-phone toast.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(host.getString(R.string.contacts_no_phone), ShadowToast.getTextOfLatestToast());

        // The footer is the last row of the list's own adapter. Its child 1 opens an SMS to the
        // number, and its child 0 opens a dialog whose new-contact button asks to show or create
        // the contact.
        ViewGroup footer = (ViewGroup) list().getAdapter().getView(list().getAdapter().getCount() - 1, null, list());
        footer.getChildAt(1).performClick();
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:%2B15550002", sms.getData().toString());

        footer.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scdNewBtn).performClick();
        Intent save = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", save.getAction());
        assertEquals("tel:%2B15550002", save.getData().toString());
    }

    @Test
    public void titleShowsBalanceAndNumber() {
        host = Dial.start();
        // The title is added over the dial pad, and setNumber runs after
        // executePendingTransactions so that the fragment's view already exists.
        TitleFragment title = new TitleFragment();
        title.setTheme(TitleFragment.Theme.LIGHT_THEME);
        UserBalance balance = new UserBalance(0.5, 1, "USD");
        title.setBalance(balance);
        host.getSupportFragmentManager().beginTransaction().add(R.id.exampleContentFrame, title).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        title.setNumber("+15550001");
        TextView shown = (TextView) title.getView().findViewById(R.id.titleLayoutBalanceView);
        assertEquals(balance.getCurrentFormated(), shown.getText().toString());
        // For this balance the text is expected in opaque red, and the light theme paints the
        // background 0xFFCBC8C3.
        assertEquals(0xFFFF0000, shown.getCurrentTextColor());
        assertEquals("+15550001", ((TextView) title.getView().findViewById(R.id.titleLayoutNumberView)).getText().toString());
        assertEquals(0xFFCBC8C3, ((ColorDrawable) title.getView().getBackground()).getColor());
    }
}
