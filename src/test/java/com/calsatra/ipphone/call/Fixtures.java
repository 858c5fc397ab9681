/*
 * Static helpers shared by the call tests for Robolectric set-up and UI driving. fresh() resets
 * state and registers DeviceProvider under four system authorities, so contact() and the app read
 * and write in-memory SQLite tables. Other helpers build the main screen, press dial-pad keys,
 * read dialogs and started intents, and advance the main looper by a fixed slice; several call
 * idle() after acting so posted work runs before the asserts. A test calls fresh() first, then
 * seeds data, then opens screens; login() and startSip() supply a signed-in, registered state when
 * one is needed.
 */
package com.calsatra.ipphone.call;

import com.calsatra.testing.AppState;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calsatra.ipphone.fragments.FragmentPhoneMain;
import com.calsatra.ipphone.fragments.StartActivity;
import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import calsatra.ipphone.sipua.R;

/** Shared set-up of the calling jobs: fresh app singletons, device providers, a logged-in user. */
final class Fixtures {
    private Fixtures() {
    }

    /** The device's contacts, call log, SMS and media stores: one table per content path. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Each provider instance owns its own database, so every registered authority starts with
         * empty tables of its own.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create() always opens an in-memory database that lives as long as this instance;
            // null means the default cursor factory.
            db = SQLiteDatabase.create(null);
            // Columns carry the system contract names (display_name, has_phone_number, data1,
            // data2 and so on), so the app's projections and selections resolve against them.
            db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number text, photo_id text)");
            db.execSQL("create table phones (_id integer primary key, contact_id text, data1 text, data2 text)");
            db.execSQL("create table calls (_id integer primary key, number text, name text, date integer, type integer, duration text)");
            db.execSQL("create table sms (_id integer primary key, address text, date integer, body text, read text, type text, protocol text)");
            db.execSQL("create table audio (_id integer primary key, _data text, _display_name text, is_music integer, is_ringtone integer)");
            return true;
        }

        private static String table(Uri uri) {
            String last = uri.getLastPathSegment();
            if (last == null) return "sms";
            switch (last) {
                case "contacts": case "phones": case "calls": return last;
                case "media": return "audio";
                default: return null;
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String t = table(uri);
            // Unknown paths get a null cursor without a query; the two nulls mean no GROUP BY and
            // no HAVING.
            return t == null ? null : db.query(t, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(uri), null, values);
            // Notifying the URI lets observers registered on it reload.
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned URI ends in the row id; when an explicit _id is given, as in contact(),
            // that is the same id.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * The Robolectric application of the running test; the helpers reach the resolver, shadows and
     * strings through it.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the app's process-wide singletons left by an earlier test and registers the providers. */
    static void fresh() throws Exception {
        AppState.fresh();
        while (shadowOf(app()).getNextStartedService() != null) ; // started with an earlier test's login
        // One DeviceProvider per authority; contact() and the app both reach these through the
        // resolver.
        for (String authority : new String[] {"com.android.contacts", "call_log", "sms", "media"})
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
    }

    /**
     * Reads a private field declared on the owner's own class; a field inherited from a superclass
     * is not found, and NoSuchFieldException is thrown.
     */
    static Object field(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Inserts a contact with a fixed _id and one phone row per number, with data2 set to 2, the
     * mobile type in ContactsContract. It returns the id as the string used for the idContact
     * extra. With no numbers, the contact still reports having a phone.
     */
    static String contact(long id, String name, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("display_name", name);
        v.put("has_phone_number", "1");
        app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        for (String n : numbers) {
            v = new ContentValues();
            v.put("contact_id", String.valueOf(id));
            v.put("data1", n);
            v.put("data2", "2");
            app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        }
        return String.valueOf(id);
    }

    /** What the login leaves behind: account, SIP number, password, balance. */
    static void login(String balance) {
        // Balance is stored as the given text, such as "0" or "150.00", which later decides
        // whether a SIP call needs a warning.
        IpPhonePreferences p = IpPhonePreferences.getInstance();
        p.setSettings(app(), "Login", "alice");
        p.setSettings(app(), "Password", "secret");
        p.setSettings(app(), "CalsatraSip", "100200");
        p.setSettings(app(), "Balance", balance);
        p.setSettings(app(), "auth_mode", 1);
    }

    static void set(String key, String value) {
        IpPhonePreferences.getInstance().setSettings(app(), key, value);
    }

    static String get(String key) {
        return IpPhonePreferences.getInstance().getSettings(app(), key, "");
    }

    /** The start of a logged-in process: SipApplication starts ServiceConnection, which registers. */
    static ServiceController<ServiceConnection> startSip() {
        // Re-running the application's onCreate is what starts the service; the assert checks that
        // ServiceConnection was started.
        app().onCreate();
        Intent started = shadowOf(app()).getNextStartedService();
        assertTrue(started != null && ServiceConnection.class.getName().equals(started.getComponent().getClassName()));
        // Builds the service from the intent actually started, then delivers one start command
        // (flags 0, start id 1) and idles so its registration work runs.
        ServiceController<ServiceConnection> sc = Robolectric.buildService(ServiceConnection.class, started).create();
        sc.startCommand(0, 1);
        idle();
        return sc;
    }

    static MainActivity openMain() {
        // StartActivity starts MainActivity; building MainActivity from that intent keeps whatever
        // extras StartActivity set, and visible() attaches and lays out the views, which touch
        // tests need for child positions.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity())
                .setup().visible().get();
        idle();
        return main;
    }

    /** Page 0 history, 1 contacts, 2 favourites of the phone screen. */
    static Fragment tab(MainActivity main, int page) {
        // The phone screen is the fragment in content_frame; its pages are child fragments tagged
        // android:switcher:<pager id>:<page>, the tag FragmentPagerAdapter gives them, and a page
        // not created yet comes back null.
        FragmentPhoneMain phone = (FragmentPhoneMain) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return phone.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    /**
     * Indexed by digit value, so KEYS[3] is the 3 key.
     */
    private static final int[] KEYS = {R.id.dialpadNumZero, R.id.dialpadNumOne, R.id.dialpadNumTwo, R.id.dialpadNumThree,
            R.id.dialpadNumFour, R.id.dialpadNumFive, R.id.dialpadNumSix, R.id.dialpadNumSeven, R.id.dialpadNumEight,
            R.id.dialpadNumNine};

    static void dial(View root, String digits) {
        // Only digits 0-9 work; any other character gives an index outside the array and throws.
        for (char c : digits.toCharArray()) root.findViewById(KEYS[c - '0']).performClick();
        idle();
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 300 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void press(android.app.AlertDialog d) {
        // Idles after the click so the work posted by the button's handler runs before the caller
        // asserts.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Dialog dialog() {
        idle(); // lays the dialog out (a list's checks are set as its rows are made)
        // Returns the most recently shown dialog, which is still the old one if nothing new
        // appeared; tests use assertSame on it to show that no new dialog came up.
        return ShadowDialog.getLatestDialog();
    }

    static Cursor rows(String table, String where) {
        // Table and condition are pasted into the SQL text as given; rows come back ordered by
        // _id, and the caller owns the cursor.
        return DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("select number, type, event_type, details from " + table + " where " + where + " order by _id", null);
    }

    static Intent nextActivity() {
        // Pops the oldest started-activity intent not yet read and fails the test if there is
        // none.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity started", i != null);
        return i;
    }
}
