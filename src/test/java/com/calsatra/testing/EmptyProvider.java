/*
 * A content provider that holds no rows and ignores writes, for tests that need a device provider
 * to exist but be empty. Queries return an empty cursor, inserts return null, and updates and
 * deletes report zero rows.
 */
package com.calsatra.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** A device provider (contacts, call log, SMS) with nothing in it, as on a new phone. */
public class EmptyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Keeps the caller's projection so column lookups on the empty cursor still resolve. A
        // null projection gets a lone _id column.
        return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
