/*
 * Checks the call-history tab against five rows that setUp writes straight into the app's calllog
 * and systemsms tables, plus one device contact. Tests read rows through the adapter, so counts
 * reflect the list's grouping: the two rows for +79161234567 show as one entry with a count. The
 * dial pad, the filter dialog and the long-press menu are driven through Fixtures. Results are
 * read back from the adapter, started intents, toasts, the clipboard and stored preferences.
 */
package com.calsatra.ipphone.call;

import static com.calsatra.ipphone.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.ContactDetail;
import com.calsatra.ipphone.detailactivity.FeedDetail;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import calsatra.ipphone.sipua.R;

/** The history tab: its rows, filter, dial pad and row menus. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Base time in milliseconds; every row is offset from it, so their order in the list is fixed.
     */
    private static final long T = 1_700_000_000_000L;
    private String anna;

    @Before
    public void setUp() throws Exception {
        fresh();
        // Contact 7 owns the number of two call rows, so those rows can link to its card.
        anna = contact(7, "Anna", "+7 916 123-45-67");
        SQLiteDatabase db = DatabaseHelper.getInstance(app()).getWritableDatabase();
        // Two calls to the same number a second apart; the list shows them as one row marked (2).
        row(db, "calllog", "+79161234567", "Anna", T + 1000, "11", "2");
        row(db, "calllog", "+79161234567", "Anna", T + 2000, "10", "1");
        row(db, "calllog", "+74951112233", "(Неизвестный)", T + 3000, "10", "3");
        // A row in the SMS table, the newest of all, so it is listed first.
        row(db, "systemsms", "+79035556677", "(Неизвестный)", T + 4000, "12", "21");
        row(db, "calllog", "104", "Оператор", T + 500, "10", "2"); // a GSM call to a service number, named by the phone
    }

    /**
     * Writes one history row with the given event and type codes; image is empty and details is 5
     * for every row.
     */
    private static void row(SQLiteDatabase db, String table, String number, String name, long date, String event, String type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("date", date);
        v.put("event_type", event);
        v.put("type", type);
        v.put("image", "");
        v.put("details", "5");
        db.insert(table, null, v);
    }

    private static ListView list(MainActivity main) {
        // The history list lives on pager page 0.
        return (ListView) tab(main, 0).getView().findViewById(R.id.lvCallLog);
    }

    /**
     * Reads the number label of a freshly built row; as the asserts show, a single row ends in a
     * space and a grouped one in its count.
     */
    private static String number(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.tvNumber)).getText().toString();
    }

    @Test
    public void rowsByNumberFiltersAndDialPad() {
        MainActivity main = openMain();
        ListView lv = list(main);
        // Five inserted rows give four list rows, newest first: the SMS at T+4000, +74951112233 at
        // T+3000, the grouped pair at T+2000 and 104 at T+500.
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("+79035556677 ", number(lv, 0));
        assertEquals("+79161234567 (2)", number(lv, 2));
        assertEquals("104 ", number(lv, 3));

        // T9 on the name, then digits of a number
        View history = tab(main, 0).getView();
        history.findViewById(R.id.llBtnDialPad).performClick();
        // 2662 are the T9 keys of contact 7's name, so only the grouped row of its number matches.
        dial(history, "2662");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("+79161234567 (2)", number(lv, 0));
        ((EditText) history.findViewById(R.id.edInputNumber)).setText("");
        // 4951 is a digit run of +74951112233 only.
        dial(history, "4951");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("+74951112233 ", number(lv, 0));

        // the filter dialog: SIP calls only
        shadowOf(main).clickMenuItem(R.id.btnHistoryFilter);
        AlertDialog filter = (AlertDialog) dialog();
        // After toggling entries 1 and 2, only one of the grouped pair's two calls passes, so its
        // row loses the count.
        shadowOf(filter).clickOnItem(1);
        shadowOf(filter).clickOnItem(2);
        press(filter);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem()); // the filtered history is shown
        lv = list(main);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("+79161234567 ", number(lv, 0));

        // nothing checked is refused
        shadowOf(main).clickMenuItem(R.id.btnHistoryFilter);
        filter = (AlertDialog) dialog();
        // Unchecking entry 0 leaves nothing checked; confirming then shows a toast, keeps the
        // dialog open and leaves the stored filter value at 1.
        shadowOf(filter).clickOnItem(0);
        press(filter);
        assertEquals(main.getString(R.string.error_no_select_filter), ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isShowing());
        assertEquals("1", get("filter_history_sip_call"));
    }

    @Test
    public void rowTapAndLongPressMenu() {
        MainActivity main = openMain();
        ListView lv = list(main);
        shadowOf(app()).clearNextStartedActivities();

        // A tap on the grouped row opens the feed screen for its number.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        Intent feed = nextActivity();
        assertEquals(FeedDetail.class.getName(), feed.getComponent().getClassName());
        assertEquals("+79161234567", feed.getStringExtra("number"));

        // Long-press entries on row 2: entry 0 starts an intent whose data carries the number,
        // entry 1 one that carries it as an extra, and entry 2 the contact's card.
        assertEquals("+79161234567", menu(lv, 2, 0).getData().getSchemeSpecificPart());
        assertEquals("+79161234567", menu(lv, 2, 1).getStringExtra("number"));
        Intent detail = menu(lv, 2, 2);
        assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(anna, detail.getStringExtra("idContact"));

        // Entry 4 on row 1 copies its number to the clipboard; it starts no activity, so the
        // returned intent is ignored.
        menu(lv, 1, 4);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+74951112233", clip.getText().toString());

        // Entry 3 puts the number in the input field, opens the dial pad, filters the list to that
        // number and records HistoryKeyBoard as 1.
        menu(lv, 1, 3);
        View history = tab(main, 0).getView();
        assertEquals("+74951112233", ((EditText) history.findViewById(R.id.edInputNumber)).getText().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.llDialPadCallLog).getVisibility());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("1", get("HistoryKeyBoard"));
    }

    @Test
    public void longPressByTouchOpensOnlyTheMenu() {
        MainActivity main = openMain();
        ListView lv = list(main);
        shadowOf(app()).clearNextStartedActivities();
        // getChildAt needs the laid-out list that openMain's visible() gives; child 2 is the
        // grouped row.
        View row = lv.getChildAt(2);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events share one down time, so they form a single gesture.
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held past the long-press time
        // The release after a long press must not also count as a tap.
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity()); // the release opens no detail screen
    }

    /** Long-presses a row and picks a menu entry; returns the activity it opened, if any. */
    private static Intent menu(ListView lv, int position, int entry) {
        // Calls the long-click listener directly with no row view and the position as id,
        // bypassing touch handling.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
        shadowOf((AlertDialog) dialog()).clickOnItem(entry);
        idle();
        // Returns null when the entry starts no activity.
        return shadowOf(app()).getNextStartedActivity();
    }
}
