/*
 * Keeps the local geofence table in step with a server and hands the changes to GeoFenceKeeper.
 * start() loads a name and owner cache from config, registers GeoFenceTimeReceiver and sets an RTC
 * alarm. Each accepted alarm broadcast leads to update(). That call first re-fetches cells and
 * Wi-Fi for user-requested fences, then sends the ids of the other stored fences to the server and
 * applies its keep list and new area data. Writes go through addLocalFences or removeLocalFences,
 * which close their DAO session in a finally block and then post MSG_START_GEOFENCES or
 * MSG_REMOVE_GEOFENCES to the keeper.
 */
package com.xiaomi.metok.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.dao.GeoFenceDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFenceUpdater {
    /**
     * The process-wide instance; getInstance keeps the context from its first call.
     */
    private static GeoFenceUpdater sInstance = null;
    private Context mContext;
    private boolean mStarted;
    private GeoFenceTimeReceiver mReceiver;
    private PendingIntent mUpdateIntent;
    /**
     * Map fence ids to names and to owners, filled only by loadFenceCache from config.
     */
    private Map mFenceNames;
    private Map mFenceOwners;
    /**
     * Time of the last accepted update broadcast; GeoFenceTimeReceiver writes it and compares it
     * with the update interval.
     */
    long mLastUploadTime;

    private GeoFenceUpdater(Context context) {
        mFenceNames = new HashMap();
        mFenceOwners = new HashMap();
        mContext = context;
        mLastUploadTime = 0L;
        mStarted = false;
    }

    /**
     * Creates the single instance lazily with the first context passed; later contexts are
     * ignored.
     */
    public static GeoFenceUpdater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GeoFenceUpdater(context);
        }
        return sInstance;
    }

    /**
     * Runs its setup once per instance, with mStarted set last. It creates mUpdateIntent before
     * calling scheduleUpdate, which cancels and re-sets that intent.
     */
    public void start() {
        Logger.logDebug("start GeoFenceUpdater, current started " + mStarted);
        if (!mStarted) {
            loadFenceCache();
            Intent intent = new Intent("miui.action.metok.TIME_UPDATE");
            // Request code 0 and an equal intent make repeated calls return the same broadcast
            // PendingIntent, which is what AlarmManager.cancel matches.
            mUpdateIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            mReceiver = new GeoFenceTimeReceiver(this);
            mContext.registerReceiver(mReceiver, new IntentFilter("miui.action.metok.TIME_UPDATE"));
            scheduleUpdate();
            mStarted = true;
        }
    }

    /**
     * Parses a config string of "name,owner,id" entries joined by ';', so
     * "Home,pkgA,42;Work,pkgB,43" maps 42 to Home and pkgA and 43 to Work and pkgB. Entries with
     * fewer than three fields are skipped, and extra fields are ignored.
     */
    private void loadFenceCache() {
        String map = MetokConfig.getInstance().getFenceMap();
        if (map != null && !"".equals(map)) {
            String[] fence_maps = map.split(";");
            for (String fence_map : fence_maps) {
                String[] fence = fence_map.split(",");
                if (fence.length >= 3) {
                    String name = fence[0];
                    String owner = fence[1];
                    String fenceId = fence[2];
                    // An entry with any empty field ends parsing, so the entries after it are not
                    // loaded.
                    if (name == null || "".equals(name) || owner == null || "".equals(owner)
                            || fenceId == null || "".equals(fenceId)) {
                        break;
                    }
                    mFenceNames.put(fenceId, name);
                    mFenceOwners.put(fenceId, owner);
                }
            }
        }
    }

    /**
     * Replaces any pending alarm with one at the stored next update time. RTC alarms do not wake
     * the device, so the broadcast can arrive late.
     */
    final void scheduleUpdate() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mUpdateIntent);
        long now = System.currentTimeMillis();
        long updateTime = MetokConfig.getInstance().getGeofencingUpdateTime();
        Logger.logDebug("GeoFenceUpdater prepar set net update time , now " + now
                + ", updateTime " + updateTime);
        // A missing (0) or past time moves to 5 s ahead: at now = 1,000,000 ms the alarm is set
        // for 1,005,000 ms.
        if (updateTime == 0 || updateTime <= now) {
            updateTime = now + 5000;
        }
        Logger.logDebug("GeoFenceUpdater set net update time at " + updateTime);
        alarmManager.set(AlarmManager.RTC, updateTime, mUpdateIntent);
    }

    final void update() {
        updateUserWantedFences();
        refreshFences();
    }

    /**
     * For each stored user_wanted fence that has an id and non-empty lat, lon and radius strings,
     * asks the server for cells and Wi-Fi around that circle. A reply counts when "cells" or
     * "wifis" is non-empty, since optString gives "" for a missing key. Both values then overwrite
     * the fence's own, and all such fences are saved together through addLocalFences, which also
     * announces them to the keeper again.
     */
    private void updateUserWantedFences() {
        List fences = getUserWantedFences();
        if (fences != null && fences.size() >= 1) {
            List updatedFences = new ArrayList();
            for (GeoFence fence : (List<GeoFence>) fences) {
                String latStr = fence.getLat();
                String lonStr = fence.getLon();
                String radiusStr = fence.getRadius();
                String fence_id = fence.getFence_id();
                if (fence_id == null || "".equals(fence_id)) {
                    Logger.logError("error here, noneed add this fence");
                } else if (latStr == null || "".equals(latStr) || lonStr == null || "".equals(lonStr)
                        || radiusStr == null || "".equals(radiusStr)) {
                    Logger.logError("error param, noneed update this fence");
                } else {
                    String fenceCells = GeoFenceRequests.fetchLocCellsByLocation(Double.parseDouble(latStr),
                            Double.parseDouble(lonStr), Float.parseFloat(radiusStr));
                    if (fenceCells != null && !fenceCells.isEmpty()) {
                        Logger.logInfo("updateUserWantedFence success");
                        try {
                            JSONObject fenceJSON = new JSONObject(fenceCells);
                            String cells = fenceJSON.optString("cells");
                            String wifis = fenceJSON.optString("wifis");
                            if ((cells == null || "".equals(cells)) && (wifis == null || "".equals(wifis))) {
                                Logger.logDebug("can not get any info from server");
                            } else {
                                fence.setCells(cells);
                                fence.setWifi_bssids(wifis);
                                updatedFences.add(fence);
                            }
                        } catch (Exception e) {
                            Logger.logDebugException("parse fence error", e);
                        }
                    }
                }
            }
            if (updatedFences.size() > 0) {
                addLocalFences(updatedFences);
            }
        }
    }

    private void refreshFences() {
        syncLocalFences();
    }

    /**
     * Sends the ids of stored non-user fences to the server. The reply's neededAreas lists the ids
     * to keep, so any local id missing from it is marked for removal. Its areaData maps each id to
     * add or refresh to cells, wifis and a centre, which become GeoFence objects tagged
     * cell_then_wifi. A parse error before syncFences leaves the database unchanged.
     */
    private void syncLocalFences() {
        List fences = new ArrayList();
        List localFenceIds = getLocalFenceIds();
        List needRemovedFences = new ArrayList();
        String fenceCells = GeoFenceRequests.fetchAreaCells(localFenceIds, 0.0d, 0.0d, 0.0f);
        if (fenceCells != null && !fenceCells.isEmpty()) {
            Logger.logInfo("requestUpdateFence success");
            try {
                JSONObject json = new JSONObject(fenceCells);
                JSONArray ids = json.optJSONArray("neededAreas");
                List neededIds = new ArrayList();
                for (int i = 0; i < ids.length(); i++) {
                    neededIds.add(ids.getString(i));
                }
                needRemovedFences.clear();
                for (String fenceId : (List<String>) localFenceIds) {
                    if (!neededIds.contains(fenceId)) {
                        Logger.logDebug("need remove fenceId: " + fenceId);
                        needRemovedFences.add(fenceId);
                    }
                }
                JSONObject needAddFences = json.optJSONObject("areaData");
                Iterator iterator = needAddFences.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    JSONObject fenceObject = needAddFences.optJSONObject(key);
                    JSONArray cells = fenceObject.optJSONArray("cells");
                    JSONArray wifis = fenceObject.optJSONArray("wifis");
                    JSONArray center = fenceObject.optJSONArray("center");
                    String lon = null;
                    String lat = null;
                    // The centre array is read as [lon, lat]: [10.5, 20.25] gives lon "10.5" and
                    // lat "20.25".
                    if (center != null && center.length() > 0) {
                        lon = center.getString(0);
                        lat = center.getString(1);
                        Logger.logDebug("need add fenceId: " + key + ", center " + center + ", lon " + lon + ", lat " + lat);
                    }
                    // Cells and wifis are stored as the JSON array text, or null when the key is
                    // absent.
                    fences.add(new GeoFence(null, null, key, null, cells != null ? cells.toString() : null, null,
                            wifis != null ? wifis.toString() : null, null,
                            "cell_then_wifi", lat, lon, null, false));
                }
                syncFences(fences, needRemovedFences);
            } catch (Exception e) {
                Logger.logDebugException("parse fence error ", e);
            }
        }
    }

    /**
     * Fetches cells and Wi-Fi around the requested circle and stores them as a user_wanted fence
     * carrying the request's package name. Nothing is stored when the reply is empty or has
     * neither cells nor wifis. A request without an id gets one from generateFenceId, and the id
     * is written back to the request.
     */
    public void addUserFence(GeoFenceRequest request) {
        if (request != null) {
            String fenceCells = GeoFenceRequests.fetchLocCellsByLocation(request.latitude, request.longitude, request.mRadius);
            if (fenceCells != null && !fenceCells.isEmpty()) {
                Logger.logInfo("requestAddFence success");
                try {
                    JSONObject fenceJSON = new JSONObject(fenceCells);
                    String cells = fenceJSON.optString("cells");
                    String wifis = fenceJSON.optString("wifis");
                    if ((cells == null || "".equals(cells)) && (wifis == null || "".equals(wifis))) {
                        Logger.logDebug("can not get any info from server");
                        return;
                    }
                    String id = request.getFenceId();
                    if (id == null || "".equals(id)) {
                        id = generateFenceId();
                    }
                    GeoFence fence = new GeoFence(null, request.mPackageName, id, null, cells, null, wifis,
                            request.mPackageName, "user_wanted", Double.toString(request.latitude), Double.toString(request.longitude),
                            String.valueOf(request.mRadius), false);
                    if (id != null && !"".equals(id)) {
                        request.setFenceId(id);
                    }
                    List fences = new ArrayList();
                    fences.add(fence);
                    addLocalFences(fences);
                } catch (Exception e) {
                    Logger.logDebugException("parse fence error", e);
                }
            }
        }
    }

    /**
     * Removals run before additions, so an id that is both removed and added ends up stored. Each
     * non-empty list leads to its own keeper message.
     */
    public void syncFences(List fences, List needRemovedFences) {
        if (needRemovedFences != null && !needRemovedFences.isEmpty()) {
            removeLocalFences(needRemovedFences);
        }
        if (fences != null && !fences.isEmpty()) {
            addLocalFences(fences);
        }
    }

    /**
     * Upserts by fence_id. An existing row gets new cells and Wi-Fi and, if it has no name, the
     * cached one. Its owners merge as stored, cached, then new: "a/b", "b" and "c" give "a/b/c".
     * The row's name, owner and id are then copied onto the passed fence. A new row merges the
     * cached owner with its own, takes the cached name if it has none, and receives its inserted
     * row id.
     */
    private void addLocalFences(List fences) {
        DaoSession session = MetokDatabaseHelper.getSession(mContext);
        try {
            for (GeoFence fence : (List<GeoFence>) fences) {
                StringBuilder owners = new StringBuilder();
                String cachedOwner = getFenceOwner(fence.getFence_id());
                String cachedName = getFenceName(fence.getFence_id());
                // builder.list() only tests whether the id exists; unique() then fetches the row
                // and expects at most one row per fence_id.
                QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder().where(GeoFenceDao.Properties.Fence_id.eq(fence.getFence_id()));
                if (builder.list().size() > 0) {
                    GeoFenceDao dao = session.getGeoFenceDao();
                    GeoFence storedFence = builder.build().unique();
                    if (storedFence != null) {
                        storedFence.setCells(fence.getCells());
                        storedFence.setWifi_bssids(fence.getWifi_bssids());
                        if (storedFence.getName() == null && cachedName != null) {
                            storedFence.setName(cachedName);
                        }
                        String storedOwner = storedFence.getOwner();
                        if (!(storedOwner == null || "".equals(storedOwner))) {
                            if (owners.length() != 0) {
                                owners.append("/");
                            }
                            owners.append(storedOwner);
                        }
                        if (!(cachedOwner == null || "".equals(cachedOwner))) {
                            if (owners.length() != 0) {
                                owners.append("/");
                            }
                            owners.append(cachedOwner);
                        }
                        if (!(fence.getOwner() == null || "".equals(fence.getOwner()))) {
                            if (owners.length() != 0) {
                                owners.append("/");
                            }
                            owners.append(fence.getOwner());
                        }
                        storedFence.setOwner(joinUniqueOwners(owners.toString()));
                        dao.update(storedFence);
                        fence.setName(storedFence.getName());
                        fence.setOwner(storedFence.getOwner());
                        fence.setId(storedFence.getId());
                    }
                } else {
                    if (fence.getName() == null && cachedName != null) {
                        fence.setName(cachedName);
                    }
                    if (!(cachedOwner == null || "".equals(cachedOwner))) {
                        if (owners.length() != 0) {
                            owners.append("/");
                        }
                        owners.append(cachedOwner);
                    }
                    if (!(fence.getOwner() == null || "".equals(fence.getOwner()))) {
                        if (owners.length() != 0) {
                            owners.append("/");
                        }
                        owners.append(fence.getOwner());
                    }
                    fence.setOwner(joinUniqueOwners(owners.toString()));
                    fence.setId(session.getGeoFenceDao().insert(fence));
                }
            }
        } catch (Exception e) {
            Logger.logDebugException("addLocalFences fail: ", e);
        } finally {
            MetokDatabaseHelper.closeSession();
        }
        // Sent after the session closes, with the same list whose fences now carry names, owners
        // and row ids.
        GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(mContext);
        keeper.sendMessage(keeper.obtainMessage(GeoFenceKeeper.MSG_START_GEOFENCES, fences));
    }

    /**
     * Takes a list of fence id strings, not GeoFence objects, deletes every row with one of those
     * ids and skips ids that have no row. After the session closes, the keeper gets
     * MSG_REMOVE_GEOFENCES with the same id list.
     */
    public void removeLocalFences(List fences) {
        DaoSession session = MetokDatabaseHelper.getSession(mContext);
        try {
            for (String fence_id : (List<String>) fences) {
                QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder().where(GeoFenceDao.Properties.Fence_id.eq(fence_id));
                if (builder.list().size() > 0) {
                    builder.buildDelete().executeDeleteWithoutDetachingEntities();
                    Logger.logDebug("removeLocalFences ID " + fence_id);
                }
            }
        } catch (Exception e) {
            Logger.logDebugException("handleRvLocalFences fail: ", e);
        } finally {
            MetokDatabaseHelper.closeSession();
        }
        GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(mContext);
        keeper.sendMessage(keeper.obtainMessage(GeoFenceKeeper.MSG_REMOVE_GEOFENCES, fences));
    }

    public String getFenceName(String id) {
        return (String) mFenceNames.get(id);
    }

    public String getFenceOwner(String id) {
        return (String) mFenceOwners.get(id);
    }

    /**
     * Returns every stored fence, or null if the query throws.
     */
    public List getAllLocalFences() {
        List geofences = null;
        DaoSession session = MetokDatabaseHelper.getSession(mContext);
        try {
            geofences = session.getGeoFenceDao().queryBuilder().build().list();
        } catch (Exception e) {
            Logger.logDebugException("error getLocalFences", e);
        } finally {
            MetokDatabaseHelper.closeSession();
        }
        return geofences;
    }

    /**
     * Returns null rather than an empty list when no user_wanted fence exists or the query fails,
     * which is why updateUserWantedFences checks for null.
     */
    public List getUserWantedFences() {
        List userfences = null;
        DaoSession session = MetokDatabaseHelper.getSession(mContext);
        try {
            QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder().where(GeoFenceDao.Properties.Type.eq("user_wanted"));
            if (builder.build().list().size() > 0) {
                userfences = builder.build().list();
            }
        } catch (Exception e) {
            Logger.logDebugException("error getLocalFences", e);
        } finally {
            MetokDatabaseHelper.closeSession();
        }
        return userfences;
    }

    /**
     * Ids sent to the server sync. Rows without an id and user_wanted fences are left out, so
     * syncLocalFences never removes user fences.
     */
    public List getLocalFenceIds() {
        List ids = new ArrayList();
        List fences = getAllLocalFences();
        if (fences == null || fences.isEmpty()) {
            Logger.logDebug("getLocalBusinessFencesId no local fences");
        } else {
            for (GeoFence fence : (List<GeoFence>) fences) {
                String name = fence.getName();
                String id = fence.getFence_id();
                String type = fence.getType();
                if (id == null) {
                    Logger.logError("has no id : " + name);
                } else if ("user_wanted".equals(type)) {
                    Logger.logError("user wanted id: " + id);
                } else {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Splits on '/', drops empty parts and repeats while keeping first-seen order, then rejoins:
     * "a//b/a" becomes "a/b", and null or empty input gives "".
     */
    private String joinUniqueOwners(String owners) {
        List ownerList = new ArrayList();
        String ret = "";
        if (!(owners == null || "".equals(owners))) {
            String[] owner = owners.split("/");
            for (int i = 0; i < owner.length; i++) {
                if (!("".equals(owner[i]) || ownerList.contains(owner[i]))) {
                    ownerList.add(owner[i]);
                }
            }
            StringBuilder tmp = new StringBuilder();
            for (String str : (List<String>) ownerList) {
                if (tmp.length() == 0) {
                    tmp.append(str);
                } else {
                    tmp.append("/").append(str);
                }
            }
            ret = tmp.toString();
        }
        return ret;
    }

    /**
     * Builds "099" plus 15 characters of d × 10^15 for d in [1, 2). Double.toString writes such
     * values in scientific form, such as 1.234567890123456E15. substring(2, 17) takes the fifteen
     * characters after "1.", which here gives 099234567890123456.
     */
    public static String generateFenceId() {
        Random random = new Random();
        StringBuffer buf = new StringBuffer("099");
        double d = random.nextDouble() + 1.0d;
        buf.append(String.valueOf(d * Math.pow(10.0d, 15.0d)).substring(2, 17));
        return buf.toString();
    }
}
