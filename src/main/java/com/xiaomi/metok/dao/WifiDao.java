/*
 * Maps Wifi entities to the 'wifis' SQLite table for greenDAO's AbstractDao, keyed by the BSSID
 * string. createTable and dropTable manage the schema, and bindValues writes the five fields into
 * a prepared statement. The readEntity and readKey overloads rebuild objects from a cursor using
 * the same column order, 0 to 4, that Properties declares. Dates are stored as epoch milliseconds
 * in an INTEGER column, and null fields stay SQL NULL.
 */
package com.xiaomi.metok.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class WifiDao extends AbstractDao<Wifi, String> {

    public static final String TABLENAME = "wifis";

    /**
     * Properties of entity Wifi.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * These ordinals must match both the CREATE TABLE column order and the cursor offsets in
         * readEntity. The true flag marks Bssid as the primary key.
         */
        public final static Property Bssid = new Property(0, String.class, "bssid", true, "BSSID");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property Label = new Property(2, String.class, "label", false, "LABEL");
        public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
    };


    public WifiDao(DaoConfig config) {
        super(config);
    }
    
    public WifiDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'wifis' (...) and
        // leaves an existing table untouched; with false it fails when the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'wifis' (" +
                "'BSSID' TEXT PRIMARY KEY NOT NULL ," + // 0: bssid
                "'SSID' TEXT," + // 1: ssid
                "'LABEL' TEXT," + // 2: label
                "'COUNT' INTEGER," + // 3: count
                "'DATE' INTEGER);"); // 4: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'wifis'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Wifi entity) {
        // Null fields are skipped rather than bound. Clearing first makes a skipped field go in as
        // NULL instead of keeping a value bound for a previous entity on the same statement.
        stmt.clearBindings();
 
        String bssid = entity.getBssid();
        if (bssid != null) {
            // SQLite bind indexes are 1-based, so the field with ordinal n binds at n + 1.
            stmt.bindString(1, bssid);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(4, count);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Dates are bound as epoch milliseconds, and readEntity turns them back with new
            // Date(long).
            stmt.bindLong(5, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin. It can be nonzero when a
        // row carries other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Wifi readEntity(Cursor cursor, int offset) {
        // The arguments follow the Properties order. A NULL count or date stays null rather than
        // becoming 0 or the epoch.
        Wifi entity = new Wifi(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bssid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // count
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // date
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Wifi entity, int offset) {
        // Fills an existing instance in place instead of allocating one, using the same column
        // mapping as the constructor form.
        entity.setBssid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Wifi entity, long rowId) {
        // The key comes from the entity itself, the BSSID, so the SQLite rowId is not used.
        return entity.getBssid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Wifi entity) {
        if(entity != null) {
            return entity.getBssid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
