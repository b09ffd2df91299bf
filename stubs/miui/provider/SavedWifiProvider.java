/*
 * Stand-in for the device's saved-networks provider behind miui.provider.Wifi.CONTENT_URI: an
 * in-memory SQLite table (_id, ssid, bssid, marker) that a test fills with
 * ContentResolver.insert(Wifi.CONTENT_URI, values) and GeoFenceKeeper reads with query().
 */
package miui.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SavedWifiProvider extends ContentProvider {
    private static final String TABLE = "wifi";
    private static final int ROWS = 1;
    private static final int ROW = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(Wifi.AUTHORITY, TABLE, ROWS);
        MATCHER.addURI(Wifi.AUTHORITY, TABLE + "/#", ROW);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory: it lives as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Wifi.SSID + " TEXT, " + Wifi.BSSID + " TEXT, " + Wifi.MARKER + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case ROWS:
                return selection;
            case ROW:
                String byId = "_id=" + ContentUris.parseId(uri);
                return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == ROW ? "vnd.android.cursor.item/wifi" : "vnd.android.cursor.dir/wifi";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ROWS) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Wifi.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }
}
