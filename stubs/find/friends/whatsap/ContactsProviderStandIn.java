/*
 * Keeps raw contacts in one in-memory table.
 */
package find.friends.whatsap;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's contacts provider (ContactsContract.AUTHORITY), which Robolectric,
 * this app's host here, lacks. It keeps raw contacts, with only their display_name, in an
 * in-memory SQLite table, whatever the URI, and really inserts, queries and deletes with the
 * selection and arguments it is given. Register it with Robolectric.setupContentProvider.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("raw_contacts", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, unlike Android's contacts provider, which supports updates.
        throw new UnsupportedOperationException("the app updates no contact");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI; Android's contacts provider returns MIME types.
        return null;
    }
}
