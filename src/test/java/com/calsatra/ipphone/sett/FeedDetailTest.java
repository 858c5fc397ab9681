/*
 * Fills the call log with three SIP call rows, two for one number and one for another. It then
 * opens the history page from drawer row 2 and taps the row that groups the two calls. Every
 * history filter preference is switched on first so no row is hidden. The feed must show a day
 * line before each call, so two calls on different days give four list rows.
 */
package com.calsatra.ipphone.sett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.calsatra.ipphone.detailactivity.FeedDetail;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calsatra.ipphone.sipua.R;

/** One number's history, opened from the call history list. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailTest {
    /**
     * Writes one call log row: the date as epoch milliseconds in text, event_type 11, a type code
     * (1 incoming, 2 outgoing, 3 missed in the callers) and details holding the seconds talked.
     */
    private static void call(SQLiteDatabase db, String number, long date, String type, String details) {
        ContentValues v = new ContentValues();
        v.put("name", "(Неизвестный)");
        v.put("number", number);
        v.put("date", String.valueOf(date));
        v.put("event_type", "11");
        v.put("type", type);
        v.put("details", details);
        v.put("image", "");
        db.insert("calllog", null, v);
    }

    @Test
    public void historyRowOpensTheFeedOfThatNumber() {
        for (String kind : new String[] {"sip_call", "gsm_call", "gsm_sms", "detail_sip_call", "detail_gsm_call", "detail_gsm_sms"})
            IpPhonePreferences.getInstance().setSettings(RuntimeEnvironment.getApplication(), "filter_history_" + kind, "1");
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Dates are relative to now, so the two calls for the first number fall on different days:
        // two days ago and one minute ago.
        long now = System.currentTimeMillis();
        call(db, "+79035550199", now - 2 * 86_400_000L, "2", "75"); // outgoing, 1 min 15 s
        call(db, "+79035550199", now - 60_000, "3", "0"); // missed
        call(db, "+79035550288", now - 30_000, "1", "5"); // another number

        MainActivity main = Fixtures.mainAt(2);
        ListView history = (ListView) main.findViewById(R.id.lvCallLog);
        // The list order is not assumed. The loop looks for the row whose texts include the number
        // with its count, (2).
        int row = 0;
        while (!Screen.texts(history.getAdapter().getView(row, null, history)).contains("+79035550199 (2)"))
            row++;
        // Passes the row's view and position so the list's item listener receives the same row.
        history.performItemClick(history.getAdapter().getView(row, null, history), row, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("+79035550199", open.getStringExtra("number"));

        FeedDetail feed = Robolectric.buildActivity(FeedDetail.class, open).setup().visible().get();
        ListView list = (ListView) feed.findViewById(R.id.feedDetailList);
        assertEquals(4, list.getCount()); // a day line before each call
        String texts = "";
        for (int i = 0; i < list.getCount(); i++) texts += Screen.texts(list.getAdapter().getView(i, null, list));
        // A details value of 75 seconds must appear as 1 minute 15 seconds (75 = 60 + 15), joined
        // with the localized unit strings.
        assertTrue(texts, texts.contains("1" + feed.getString(R.string.duration_min) + "15" + feed.getString(R.string.duration_sec)));
        assertTrue(texts, texts.contains(feed.getString(R.string.missed_call)));
    }
}
