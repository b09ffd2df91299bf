/*
 * Maps YLocation objects to rows of the SQLite table "ylocation" through greenDAO. bindValues
 * writes the five fields to statement positions 1 to 5. readKey and both readEntity methods read
 * them back at cursor offsets 0 to 4, in the column order createTable declares. A null field is
 * left unbound and so stored as NULL. spare3 is always written as 1 or 0.
 */
package com.xiaomi.metok.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for the "ylocation" table, keyed by the auto-incremented "_id".
 */
public class YLocationDao extends AbstractDao<YLocation, Long> {

    public static final String TABLENAME = "ylocation";

    /**
     * Properties of entity YLocation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 4 must match the CREATE TABLE column order, the cursor offsets and the
         * bind positions minus one, so reordering one means reordering all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Json = new Property(1, String.class, "json", false, "JSON");
        public final static Property Flag = new Property(2, Integer.class, "flag", false, "FLAG");
        public final static Property Spare1 = new Property(3, String.class, "spare1", false, "SPARE1");
        /**
         * Not null, stored as 1 or 0, so a condition such as Spare3.eq(false) matches every row not
         * yet sent.
         */
        public final static Property Spare3 = new Property(4, boolean.class, "spare3", false, "SPARE3");
    };


    public YLocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, createTable can run against a database that already has the table
        // without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ylocation' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'JSON' TEXT," + // 1: json
                "'FLAG' INTEGER," + // 2: flag
                "'SPARE1' TEXT," + // 3: spare1
                "'SPARE3' INTEGER NOT NULL );"); // 4: spare3
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ylocation'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, YLocation entity) {
        // clearBindings resets every parameter to NULL before this entity is bound, so a null
        // field here does not keep the value bound for an earlier entity.
        stmt.clearBindings();
 
        // A null id leaves _id as NULL, so SQLite assigns the next AUTOINCREMENT value.
        // updateKeyAfterInsert then copies that value into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(2, json);
        }
 
        Integer flag = entity.getFlag();
        if (flag != null) {
            stmt.bindLong(3, flag);
        }
 
        String spare1 = entity.getSpare1();
        if (spare1 != null) {
            stmt.bindString(4, spare1);
        }
        // The column is NOT NULL, so spare3 is bound on every call, with true as 1 and false as 0.
        stmt.bindLong(5, entity.getSpare3() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public YLocation readEntity(Cursor cursor, int offset) {
        // The spare3 argument needs no null check because the column is NOT NULL. Any nonzero
        // value reads as true.
        YLocation entity = new YLocation(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // json
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // flag
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // spare1
            cursor.getShort(offset + 4) != 0 // spare3
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, YLocation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJson(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFlag(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSpare1(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSpare3(cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(YLocation entity, long rowId) {
        // rowId is the key SQLite assigned on insert; storing it on the entity ties the object to
        // its row for later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(YLocation entity) {
        // A null entity gives a null key instead of throwing.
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
