/*
 * Builds the schema's three DAOs from the config map that DaoMaster passes in and registers each
 * under its entity class. The getters return those same instances for the whole session.
 */
package com.xiaomi.metok.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * One DAO per table over the master's database. Each DAO gets its own copy of the master's
 * config, so the identity scope (none, for MetokDatabaseHelper) belongs to this session only.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig geoFenceDaoConfig;
    private final DaoConfig locationCacheEntryDaoConfig;
    private final DaoConfig yLocationDaoConfig;

    private final GeoFenceDao geoFenceDao;
    private final LocationCacheEntryDao locationCacheEntryDao;
    private final YLocationDao yLocationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The scope is set on the clone, not on the map's entry, so sessions of different scope
        // types can come from one DaoMaster. A DAO missing from the map makes get() return null
        // and clone() throw NullPointerException.
        geoFenceDaoConfig = daoConfigMap.get(GeoFenceDao.class).clone();
        geoFenceDaoConfig.initIdentityScope(type);

        locationCacheEntryDaoConfig = daoConfigMap.get(LocationCacheEntryDao.class).clone();
        locationCacheEntryDaoConfig.initIdentityScope(type);

        yLocationDaoConfig = daoConfigMap.get(YLocationDao.class).clone();
        yLocationDaoConfig.initIdentityScope(type);

        // Each DAO takes its identity scope from the config when it is built, so initIdentityScope
        // has to run before this.
        geoFenceDao = new GeoFenceDao(geoFenceDaoConfig, this);
        locationCacheEntryDao = new LocationCacheEntryDao(locationCacheEntryDaoConfig, this);
        yLocationDao = new YLocationDao(yLocationDaoConfig, this);

        // Lets the session's generic methods, such as insert(entity), find the DAO by the entity's
        // class.
        registerDao(GeoFence.class, geoFenceDao);
        registerDao(LocationCacheEntry.class, locationCacheEntryDao);
        registerDao(YLocation.class, yLocationDao);
    }

    public GeoFenceDao getGeoFenceDao() {
        return geoFenceDao;
    }

    public LocationCacheEntryDao getLocationCacheEntryDao() {
        return locationCacheEntryDao;
    }

    public YLocationDao getYLocationDao() {
        return yLocationDao;
    }

}
