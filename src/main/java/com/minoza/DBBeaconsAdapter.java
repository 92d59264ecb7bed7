/*
 * Wraps one SQLite table of beacons. open must be called before any other method, because mDb is
 * set only there; close releases the helper's database. Rows are written with explicit ids, so an
 * update finds its row by the beacon's id. An insert of an id that is already present fails
 * instead of overwriting it. disableAllBeacons clears the enabled flag on every row at once.
 */
package com.minoza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, kept in SQLite. _id is the beacon's own id.
 */
public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    private static final String TABLE = "beacons";
    private final DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so it becomes the rowid and takes the beacon id it is
            // given. Booleans land in INTEGER columns as 1 or 0, and distance is kept as text.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT,"
                    + " major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT,"
                    + " redirect_url TEXT, distance TEXT, timeout INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBBeaconsAdapter(Context mContext) {
        mDbHelper = new DatabaseHelper(mContext);
    }

    public DBBeaconsAdapter open() {
        // The first open creates the table through the helper's onCreate.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // The null where clause touches every row, and false is stored as 0.
        values.put("enabled", false);
        mDb.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Returns all columns of all rows in no set order. The caller owns the cursor and must
        // close it.
        return mDb.query(TABLE, null, null, null, null, null, null);
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude,
                          double latitude, String message, String redirectUrl, String distance, int timeout) {
        // Returns the new row id, or -1 when SQLite rejects the row, for example when the id is
        // already present.
        return mDb.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude,
                message, redirectUrl, distance, timeout));
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude,
                            double latitude, String message, String redirectUrl, String distance, int timeout) {
        // Returns the number of rows changed: 1 for a known id, or 0 when no row has that id.
        return mDb.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude,
                message, redirectUrl, distance, timeout), "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Builds the full row for both insert and update, so an update rewrites every column,
     * including _id with its own value.
     */
    private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor,
                                        double longitude, double latitude, String message,
                                        String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
