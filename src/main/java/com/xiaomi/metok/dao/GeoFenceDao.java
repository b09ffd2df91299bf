/*
 * Converts GeoFence objects to and from rows of the geofence table. createTable and dropTable
 * manage the table, bindValues fills an insert or update statement, and readKey and the two
 * readEntity methods build or refill objects from a cursor. All of them rely on one column order,
 * from 0 for _id to 12 for INTEGRITY. The Properties ordinals, the CREATE statement, the bind
 * indexes (ordinal plus one) and the cursor offsets must all share it. Nulls pass through both
 * ways: a null field leaves its parameter unbound, and a NULL column becomes a null field.
 */
package com.xiaomi.metok.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for the "geofence" table, keyed by the auto-incremented "_id". The layout is
 * the one MetokDatabaseHelper creates when upgrading from version 7, so both must stay equal.
 */
public class GeoFenceDao extends AbstractDao<GeoFence, Long> {

    public static final String TABLENAME = "geofence";

    /**
     * Properties of entity GeoFence.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal greenDAO uses as the column's position. The boolean
         * marks _id as the only primary key, and the last argument is the column name used in the
         * SQL greenDAO builds.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Fence_id = new Property(2, String.class, "fence_id", false, "FENCE_ID");
        public final static Property Cells_key = new Property(3, String.class, "cells_key", false, "CELLS_KEY");
        public final static Property Cells = new Property(4, String.class, "cells", false, "CELLS");
        public final static Property Wifi_ssids = new Property(5, String.class, "wifi_ssids", false, "WIFI_SSIDS");
        public final static Property Wifi_bssids = new Property(6, String.class, "wifi_bssids", false, "WIFI_BSSIDS");
        public final static Property Owner = new Property(7, String.class, "owner", false, "OWNER");
        public final static Property Type = new Property(8, String.class, "type", false, "TYPE");
        public final static Property Lat = new Property(9, String.class, "lat", false, "LAT");
        public final static Property Lon = new Property(10, String.class, "lon", false, "LON");
        public final static Property Radius = new Property(11, String.class, "radius", false, "RADIUS");
        /**
         * A Boolean is stored as 1 or 0 in an INTEGER column.
         */
        public final static Property Integrity = new Property(12, Boolean.class, "integrity", false, "INTEGRITY");
    };


    public GeoFenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, so
        // createAllTables can run on a database that has it.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row for a new fence.
        db.execSQL("CREATE TABLE " + constraint + "'geofence' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'FENCE_ID' TEXT," + // 2: fence_id
                "'CELLS_KEY' TEXT," + // 3: cells_key
                "'CELLS' TEXT," + // 4: cells
                "'WIFI_SSIDS' TEXT," + // 5: wifi_ssids
                "'WIFI_BSSIDS' TEXT," + // 6: wifi_bssids
                "'OWNER' TEXT," + // 7: owner
                "'TYPE' TEXT," + // 8: type
                "'LAT' TEXT," + // 9: lat
                "'LON' TEXT," + // 10: lon
                "'RADIUS' TEXT," + // 11: radius
                "'INTEGRITY' INTEGER);"); // 12: integrity
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'geofence'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GeoFence entity) {
        // Every parameter is reset to NULL first. The statement may be reused across entities, so
        // a field skipped below as null is written as NULL and does not keep the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the next row id on insert; a set id
        // is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            // Bind indexes are 1-based, one more than the Property ordinal: name has ordinal 1 and
            // is parameter 2.
            stmt.bindString(2, name);
        }
 
        String fence_id = entity.getFence_id();
        if (fence_id != null) {
            stmt.bindString(3, fence_id);
        }
 
        String cells_key = entity.getCells_key();
        if (cells_key != null) {
            stmt.bindString(4, cells_key);
        }
 
        String cells = entity.getCells();
        if (cells != null) {
            stmt.bindString(5, cells);
        }
 
        String wifi_ssids = entity.getWifi_ssids();
        if (wifi_ssids != null) {
            stmt.bindString(6, wifi_ssids);
        }
 
        String wifi_bssids = entity.getWifi_bssids();
        if (wifi_bssids != null) {
            stmt.bindString(7, wifi_bssids);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(8, owner);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(9, type);
        }
 
        String lat = entity.getLat();
        if (lat != null) {
            stmt.bindString(10, lat);
        }
 
        String lon = entity.getLon();
        if (lon != null) {
            stmt.bindString(11, lon);
        }
 
        String radius = entity.getRadius();
        if (radius != null) {
            stmt.bindString(12, radius);
        }
 
        Boolean integrity = entity.getIntegrity();
        if (integrity != null) {
            // True is bound as 1 and false as 0.
            stmt.bindLong(13, integrity ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so a query that puts other
        // columns first still reads _id from the right place.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GeoFence readEntity(Cursor cursor, int offset) {
        // Each value is read at offset plus its Property ordinal, in the constructor's argument
        // order; for example, with offset 0, column 6 becomes wifi_bssids.
        GeoFence entity = new GeoFence(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fence_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // cells_key
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cells
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // wifi_ssids
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // wifi_bssids
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // owner
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // lat
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // lon
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // radius
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // integrity
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GeoFence entity, int offset) {
        // Refills an existing object in place, using the same offsets as the other readEntity;
        // greenDAO uses this form when it refreshes an entity it already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFence_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCells_key(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCells(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setWifi_ssids(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setWifi_bssids(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOwner(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLat(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLon(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRadius(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // The != 0 test maps 1 to true and 0 to false; any other non-zero value, such as 2, also
        // reads as true.
        entity.setIntegrity(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GeoFence entity, long rowId) {
        // The "_id" column is the SQLite rowId, so the new key is written back into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GeoFence entity) {
        // A null entity gives a null key instead of throwing; an entity not yet inserted also
        // gives null, because its id is still unset.
        if(entity != null) {
            return entity.getId();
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
