/*
 * A fake call-log and contacts provider backed by an in-memory SQLite database, which tests fill
 * through static seeding helpers. install() creates one instance under the call-log authority, and
 * onCreate builds the tables and the lookup view. The same instance is then registered for
 * contacts. call(), phone() and photo() write straight into the static db that onCreate made, so
 * install() must run before any of them. query() routes each URI path to a table, the view or an
 * empty cursor, and writes are ignored.
 */
package com.calsatra.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's call log ("call_log") and contacts ("com.android.contacts") providers for the tests, over SQLite.
 * Like current providers it takes the selection as it comes, so the code's "1) GROUP BY (" trick fails here too.
 */
public class PhoneBook extends ContentProvider {
    /**
     * Static so the seeding helpers can reach the installed instance's database. Each onCreate
     * replaces it with a new empty database.
     */
    private static SQLiteDatabase db;

    /** Registers one provider for both authorities. */
    public static void install() {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, CallLog.AUTHORITY);
        // One instance serves both authorities, so contacts and call log share one database.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", book);
    }

    /**
     * The CallLog.Calls constants name the calls table's number, name, type and date columns.
     * numbertype keeps its default of 2, and numberlabel stays null.
     */
    public static void call(String number, String name, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        db.insert("calls", null, v);
    }

    /**
     * The contact id doubles as the raw contact id, giving one raw contact per contact. The Phone
     * constants put the number in data1 and the type in data2, and data3 and photo_id stay null.
     */
    public static void phone(long contactId, String name, String number, int type) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, contactId);
        v.put(Phone.RAW_CONTACT_ID, contactId);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, type);
        db.insert("phones", null, v);
    }

    /**
     * Stores the image in data15 under contact_id, the only columns the contacts photo query
     * reads. The phones table's photo_id is not set.
     */
    public static void photo(long contactId, byte[] image) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("data15", image);
        db.insert("photos", null, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, name TEXT,"
                + " numbertype INTEGER DEFAULT 2, numberlabel TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT, display_name TEXT, photo_id INTEGER,"
                + " times_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE photos (contact_id INTEGER, data15 BLOB)");
        // Renames contact_id to _id and data1 to number, so phone_lookup queries see those column
        // names.
        db.execSQL("CREATE VIEW lookup AS SELECT contact_id AS _id, display_name, data1 AS number FROM phones");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // Matches the last segment as a prefix of the name, as the start of a later word in the
        // name, or anywhere in the number. For example, "jo" becomes "jo%", "% jo%" and "%jo%",
        // matching "John" and "Mary Jones". SQLite's LIKE ignores ASCII case. A caller's selection
        // is ANDed on inside parentheses, exactly as given.
        if (path.startsWith("/data/phones/filter/")) {
            String p = uri.getLastPathSegment();
            String where = "(display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?)";
            return db.query("phones", projection, selection == null ? where : where + " AND (" + selection + ")",
                    new String[] {p + "%", "% " + p + "%", "%" + p + "%"}, null, null, sortOrder);
        }
        if (path.startsWith("/phone_lookup/")) {
            // Matches the last segment exactly against the view's number column.
            return db.query("lookup", projection, "number = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        if (path.equals("/calls") || path.equals("/data/phones")) {
            // Selection, args and sort order go to SQLite unchanged, so every column the caller
            // names must exist in the table.
            return db.query(path.equals("/calls") ? "calls" : "phones", projection, selection, args, null, null, sortOrder);
        }
        // Matches paths such as /contacts/7/photo, where path segment 1 is the id 7. A projection
        // may name only contact_id and data15.
        if (path.matches("/contacts/\\d+/photo")) {
            return db.query("photos", projection, "contact_id = ?", new String[] {uri.getPathSegments().get(1)}, null, null, null);
        }
        // Any other path gives an empty cursor with the requested columns.
        return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
