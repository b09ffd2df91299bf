/*
 * Robolectric tests of the database helper's shared session and of upgrading older database files
 * to version 9. Application subclasses Version5 to Version8 write an old-schema file through
 * oldDatabase before the application's own start runs. Each upgrade test then opens the session,
 * and assertTheCurrentSchema checks the version, the geofence columns, the emptied cache, the kept
 * ylocation row and the dropped wifis table. The session test checks that getSession keeps handing
 * out one object and that the database stays open across closeSession calls.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.dao.GeoFenceDao;
import com.xiaomi.metok.dao.LocationCacheEntryDao;
import com.xiaomi.metok.dao.YLocation;
import com.xiaomi.metok.dao.YLocationDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/** Devices updated from an older version: the database is at version 6, 7 or 8. */
	public static class Version6 extends MetokApplication {
		/**
		 * Each subclass overrides this, so one onCreate builds the file for versions 5 to 8.
		 */
		int version() {
			return 6;
		}

		@Override
		public void onCreate() {
			// Comes before super.onCreate() so the old file is already on disk when the
			// application starts.
			oldDatabase(this, version());
			super.onCreate();
		}
	}

	public static class Version7 extends Version6 {
		int version() {
			return 7;
		}
	}

	public static class Version8 extends Version6 {
		int version() {
			return 8;
		}
	}

	public static class Version5 extends Version6 {
		int version() {
			return 5;
		}
	}

	@Test
	public void theSessionIsSharedAndStaysOpenWhileHeld() throws Exception {
		Context app = WifiMonitorTest.app();
		// The upload manager holds the session from the program's start.
		DaoSession mine = MetokDatabaseHelper.getSession(app);
		assertSame(mine, MetokDatabaseHelper.getSession(app));
		// Two closes while the session is still held elsewhere leave it open. The insert below
		// must still work, and getSession must return the same object.
		MetokDatabaseHelper.closeSession();
		MetokDatabaseHelper.closeSession();
		assertTrue(mine.getDatabase().isOpen());
		mine.getYLocationDao().insert(new YLocation(null, "{}", 1, null, false));
		assertSame(mine, MetokDatabaseHelper.getSession(app));
		MetokDatabaseHelper.closeSession();
	}

	/** A database of the old schema at the given version, as a plain SQLiteDatabase makes it. */
	static void oldDatabase(Context app, int version) {
		// The file is written at the helper's DB_NAME path, so the helper opens this file and not
		// a new one.
		File file = app.getDatabasePath(MetokDatabaseHelper.DB_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Only version 6 gets the four legacy tables, each with just an _id column. The upgrade is
		// then expected to drop wifis.
		if (version == 6) {
			for (String t : new String[] {"locations", "tracks", "cells", "wifis"}) {
				db.execSQL("CREATE TABLE '" + t + "' ('_id' INTEGER PRIMARY KEY)");
			}
		}
		// Every version gets the cache and ylocation tables from the current DAOs. Only version 8
		// gets the geofence table.
		LocationCacheEntryDao.createTable(db, false);
		YLocationDao.createTable(db, false);
		if (version == 8) {
			GeoFenceDao.createTable(db, false);
		}
		// One row each: the cache row is expected to be gone after the upgrade (count 0), while
		// the ylocation row is expected to stay (count 1).
		db.execSQL("INSERT INTO locationcache (KEY, DATE) VALUES ('k', 1)");
		db.execSQL("INSERT INTO ylocation (JSON, FLAG, SPARE3) VALUES ('{}', 1, 0)");
		// This sets SQLite's user_version. Opening the file through SQLiteOpenHelper compares that
		// number with the helper's version to decide on an upgrade.
		db.setVersion(version);
		db.close();
	}

	@Test
	@Config(application = Version6.class)
	public void upgradesFromVersion6() throws Exception {
		assertTheCurrentSchema();
	}

	@Test
	@Config(application = Version7.class)
	public void upgradesFromVersion7() throws Exception {
		assertTheCurrentSchema();
	}

	@Test
	@Config(application = Version8.class)
	public void upgradesFromVersion8() throws Exception {
		assertTheCurrentSchema();
	}

	/** No upgrade step starts at version 5: the tables of the current schema are made anew. */
	@Test
	@Config(application = Version5.class)
	public void recreatesTheSchemaFromAnUnknownVersion() throws Exception {
		DaoSession session = MetokDatabaseHelper.getSession(WifiMonitorTest.app());
		// Version 5 has no upgrade step, yet it still ends at 9 with a working geofence table.
		assertEquals(9, session.getDatabase().getVersion());
		session.getGeoFenceDao().insert(new GeoFence(null, "home", "f1", "k", "c", "s", "b", "o", "1",
				"39.9", "116.3", "200", true));
		assertEquals(1, session.getGeoFenceDao().count());
		MetokDatabaseHelper.closeSession();
	}

	/** Version 9: no wifis table, a geofence table of the current columns, the cache emptied. */
	static void assertTheCurrentSchema() {
		DaoSession session = MetokDatabaseHelper.getSession(WifiMonitorTest.app());
		assertEquals(9, session.getDatabase().getVersion());
		session.getGeoFenceDao().insert(new GeoFence(null, "home", "f1", "k", "c", "s", "b", "o", "1",
				"39.9", "116.3", "200", true));
		// getFence_id returning the second constructor argument "f1" checks that the stored
		// columns line up with the entity.
		assertEquals("f1", session.getGeoFenceDao().loadAll().get(0).getFence_id());
		assertEquals(0, session.getLocationCacheEntryDao().count());
		assertEquals(1, session.getYLocationDao().count());
		// Versions 7 and 8 never had a wifis table, so this check shows a drop only for version 6.
		Cursor c = session.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name=?",
				new String[] {"wifis"});
		assertEquals(0, c.getCount());
		c.close();
		MetokDatabaseHelper.closeSession();
	}
}
