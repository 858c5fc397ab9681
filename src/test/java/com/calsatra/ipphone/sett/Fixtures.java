/*
 * Shared setup for the settings, about, feed and push tests. It opens MainActivity, taps a drawer
 * row to show one page, and drains the main looper. It also offers a content provider that answers
 * queries from an in-memory SQLite database. A page's views can only be read after mainController
 * returns, because the page appears through the drawer click and the idle that follows.
 */
package com.calsatra.ipphone.sett;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.testing.PhoneBook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import calsatra.ipphone.sipua.R;

/** Shared steps of the settings/about/push tests. */
final class Fixtures {
    private Fixtures() {
    }

    /** The device's media provider over SQLite: the table is the URI path joined by "_". */
    public static class TableProvider extends ContentProvider {
        /**
         * Package-visible so tests can create tables and insert rows directly.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the tables exist only for this provider
            // instance.
            db = SQLiteDatabase.create(null);
            return true;
        }

        private static String table(Uri uri) {
            return String.join("_", uri.getPathSegments());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Passes no group or having clause, so the query runs straight against the table named
            // by the path.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only queries are served. insert returns null, delete and update report zero rows,
            // and getType returns null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers the provider under the authority, then runs each create statement in order. With
     * no statements, the database starts empty.
     */
    static TableProvider provider(String authority, String... createSql) {
        TableProvider p = Robolectric.setupContentProvider(TableProvider.class, authority);
        for (String sql : createSql) p.db.execSQL(sql);
        return p;
    }

    /** MainActivity (with an empty address book) as StartActivity opens it, then the drawer row at position tapped. */
    static MainActivity mainAt(int position) {
        // Returns only the activity. Use mainController when the test has to pause or resume it.
        return mainController(position).get();
    }

    static ActivityController<MainActivity> mainController(int position) {
        // Installed before the activity is built, so the activity sees it from its first lifecycle
        // call.
        PhoneBook.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().visible();
        MainActivity main = controller.get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Takes the row view from the adapter so the drawer's listener gets a real view for that
        // position. idle then runs any work the click posted.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task on the main looper that is due now. Delayed tasks keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
