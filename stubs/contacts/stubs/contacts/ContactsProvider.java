// Stand-in for the phone's contacts provider (authority com.android.contacts), which is part of the
// phone and not of this app: raw contacts and their data rows stored for real in SQLite, answering
// the URIs that this app reads and writes. Tests register it with Robolectric.setupContentProvider.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACTS = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        uriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);

        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        // Only data1 to data10 exist here, while the platform's data table has data1 to data15
        // among other columns. insertOrThrow fails on any value for a column that is missing here.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + dataColumns + ")");
        // One contact per raw contact: its name is the structured-name row's display name.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM raw_contacts r");
        // contact_id equals the raw contact id here. The platform joins raw contacts into
        // aggregate contacts, so its contact ids can differ.
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryKind(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The data rows of one mimetype, within the caller's selection. */
    private Cursor queryKind(String mimeType, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = mimeType;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return db.query("data_view", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (uriMatcher.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider returns MIME types for its URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Throws here, while the platform provider updates the matching rows.
        throw new UnsupportedOperationException("This app updates no contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while the platform provider deletes the matching rows.
        throw new UnsupportedOperationException("This app deletes no contacts");
    }
}
