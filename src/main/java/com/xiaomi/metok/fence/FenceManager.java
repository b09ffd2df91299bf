/*
 * Process-wide singleton that owns the cell and Wi-Fi fence handlers, stores fences through the
 * greenDAO session from MetokDatabaseHelper, and decides which state changes are broadcast to the
 * owning app. makeUpFence records the caller and posts the work to this Handler, whose
 * handleMessage runs fence creation and startup under a static lock. A new fence is built from the
 * Wifi provider's saved networks, written to the database, handed to a GeoFenceCellFiller thread,
 * and later applied to the handlers by its type. Each database access closes its session in a
 * finally block.
 */
package com.xiaomi.metok.fence;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.dao.GeoFenceDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.provider.Wifi;

/**
 * Created with Handler's no-argument constructor, it handles messages on the looper of the thread
 * that first calls getInstance, so that thread must have a looper.
 */
public class FenceManager extends Handler {
    private static FenceManager sInstance = null;
    Context mContext;
    private boolean mStarted;
    private CellFence cellFence;
    private WifiFence wifiFence;

    static final int MSG_FENCE_MAKEUP = 1;
    static final int MSG_FENCE_START = 2;
    static final int MSG_FENCE_STATE = 3;
    static final private Object mLock = new Object();

    private FenceManager(Context context) {
        mContext = context;
        // Both handlers get a null successor, so their successor calls are skipped and only
        // notifyFenceOwner reaches the app.
        wifiFence = new WifiFence(mContext, null, this);
        cellFence = new CellFence(mContext, null, this);

        mStarted = false;
    }

    public static FenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FenceManager(context);
        }

        return sInstance;
    }

    /**
     * Does nothing once started. It also leaves mStarted false when there are no stored fences or
     * the query failed, so a later call tries again. Routing by type: "cell" goes to the cell
     * handler, "wifi" to the Wi-Fi handler, "cell_then_wifi" to both, and any other or null type
     * is ignored.
     */
    public void start() {
        if (mStarted)
            return;

        List<GeoFence> list = queryLocalFences();

        if (list == null || list.size() == 0) {
            MetokLog.debug("no local fences");
            return ;
        }

        for (GeoFence fence : list) {
            String type = fence.getType();
            if (type != null) {
                if (type.equals("cell") || type.equals("cell_then_wifi"))
                    cellFence.addFence(fence);

                if (type.equals("wifi") || type.equals("cell_then_wifi"))
                    wifiFence.addFence(fence);
            }
        }
        cellFence.start();
        wifiFence.start();
        mStarted = true;
    }

    public void stop() {
        if (mStarted) {
            cellFence.stop();
            wifiFence.stop();
            MetokDatabaseHelper.closeSession();
            mStarted = false;
        }
    }

    private List<GeoFence> queryLocalFences() {
        List<GeoFence> list = null;
        DaoSession session = MetokDatabaseHelper.getSession(mContext);
        try {
            QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder();
            Query<GeoFence> query = builder.build();
            list = query.list();
            MetokLog.debug("fence list count = " + list.size());
        } catch (Exception e) {
            MetokLog.debug("error getLocalFences");
        } finally {
            MetokDatabaseHelper.closeSession();
        }

        return list;
    }

    /**
     * Binder.getCallingUid only identifies the caller on the binder thread, so the owner package
     * is resolved here before the work is posted. The first package of the uid is used, and an
     * unknown uid leaves the owner null. The ssid list is copied into the Bundle.
     */
    public void makeUpFence(List<String> ssids, String name) {
        PackageManager packageManager = mContext.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
        String pkgName = packages != null ? packages[0] : null;

        Bundle data = new Bundle();
        data.putStringArrayList("ssids", new ArrayList(ssids));
        data.putString("name", name);
        data.putString("owner", pkgName);

        sendMessage(obtainMessage(MSG_FENCE_MAKEUP, data));
    }

    /**
     * Replaces any stored fence with the same name: matching rows are deleted before the insert,
     * and the generated row id is set on the entity before it is posted as MSG_FENCE_START. On any
     * failure the error is only logged and nothing is posted.
     */
    private void makeUpFenceInternal(Bundle data) {
        ArrayList<String> ssids = data.getStringArrayList("ssids");
        String name = data.getString("name");
        String owner = data.getString("owner");
        GeoFence fence = null;

        DaoSession session = null;
        try {
            fence = buildGeoFence(name, ssids, owner);
            session = MetokDatabaseHelper.getSession(mContext);
            QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder();
            builder.where(GeoFenceDao.Properties.Name.eq(name));
            List<GeoFence> list = builder.list();
            MetokLog.debug("makeUpFenceInternal: name: " + name
                    + ", count = " + list.size());
            if (list.size() > 0)
                builder.buildDelete().executeDeleteWithoutDetachingEntities();

            long id = session.getGeoFenceDao().insert(fence);
            fence.setId(id);

            Message msg = obtainMessage(MSG_FENCE_START, fence);
            sendMessage(msg);
        } catch (Exception e) {
            MetokLog.debug("makeup fence fail");
            e.printStackTrace();
        } finally {
            MetokDatabaseHelper.closeSession();
        }
    }

    /**
     * Runs on the caller's thread, not through the handler. The handlers are pruned only when the
     * database holds a fence with that name, and the rows are deleted afterwards.
     */
    public void removeFence(String name) {
        DaoSession session = null;
        try {
            session = MetokDatabaseHelper.getSession(mContext);
            QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder();
            builder.where(GeoFenceDao.Properties.Name.eq(name));
            List<GeoFence> list = builder.build().list();
            if (list.size() > 0) {
                cellFence.removeFenceByName(name);
                wifiFence.removeFenceByName(name);
                builder.buildDelete().executeDeleteWithoutDetachingEntities();
            }
        } catch (Exception e) {
            MetokLog.debug("remove fence fail");
            e.printStackTrace();
        } finally {
            MetokDatabaseHelper.closeSession();
        }
    }

    /**
     * A cell fence is reported only when its type is exactly "cell". A "cell_then_wifi" fence
     * shows up only through the Wi-Fi handler, whose fence type must contain "wifi". When neither
     * matches, or before start, the result is "UNKNOWN".
     */
    public String getCurrentFenceName() {
        GeoFence fence = null;

        if (!mStarted)
            return "UNKNOWN";

        if (cellFence != null) {
            fence = cellFence.getCurrentFence();
            if (fence != null && "cell".equals(fence.getType()))
                return fence.getName();
        }

        if (wifiFence != null) {
            fence = wifiFence.getCurrentFence();
            if (fence != null && fence.getType().contains("wifi"))
                return fence.getName();
        }

        return "UNKNOWN";
    }

    /**
     * Splits the stored ssids on commas, so "home,office" gives [home, office]. Returns null when
     * no fence has the name, when its ssid column is null, or when the lookup throws. The early
     * returns still pass through finally, so the session is closed.
     */
    public List<String> getFenceSsids(String name) {
        List<String> list = null;
        DaoSession session = null;

        try {
            session = MetokDatabaseHelper.getSession(mContext);
            QueryBuilder<GeoFence> builder = session.getGeoFenceDao().queryBuilder();
            builder.where(GeoFenceDao.Properties.Name.eq(name));

            MetokLog.debug("builder.build().list().size()" + builder.build().list().size());

            if (builder.build().list().size() <= 0)
                return null;

            GeoFence fence = builder.build().unique();
            if (fence == null)
                return null;

            String ssids = fence.getWifi_ssids();
            if (ssids == null)
                return null;

            list = Arrays.asList(ssids.split(","));
        } catch (Exception e) {
            MetokLog.debug("getLocationSsids fail");
            e.printStackTrace();
        } finally {
            MetokDatabaseHelper.closeSession();
        }
        return list;
    }

    /**
     * All three messages run under the static mLock, so creating, starting and applying fences
     * never overlap.
     */
    @Override
    public void handleMessage(Message msg) {
        synchronized(mLock) {
            switch(msg.what) {
                case MSG_FENCE_MAKEUP:
                    Bundle data = (Bundle)msg.obj;
                    makeUpFenceInternal(data);
                    break;

                case MSG_FENCE_START:
                    GeoFence fence = (GeoFence)msg.obj;
                    startFence(fence);
                    break;

                case MSG_FENCE_STATE:
                    GeoFence currentFence = (GeoFence)msg.obj;
                    applyFenceState(currentFence);
                    break;

                default:
                    MetokLog.error(" Unknown MSG " + msg.what);
                    break;
            }
        }
    }

    /**
     * Joins with commas and no spaces: [a, b] gives "a,b", and an empty list gives "".
     * getFenceSsids splits this same format.
     */
    private String joinSsids(ArrayList<String> ssids) {
        StringBuilder builder = new StringBuilder();

        for (String ssid : ssids) {
            if (builder.length() != 0)
                builder.append(",");

            builder.append(ssid);
        }

        return builder.toString();
    }


    /**
     * The fence always carries the name and the joined ssids; type, bssids and owner are set only
     * if the Wifi provider query returns a cursor. Every saved row whose ssid is in the requested
     * list adds its bssid. Two saved access points with one ssid therefore both land in the
     * comma-separated list that WifiFence matches against. If the query throws, the partly built
     * fence is still returned.
     */
    private GeoFence buildGeoFence(String name, ArrayList<String> ssids, String owner) {
        Cursor cursor = null;
        GeoFence result = new GeoFence(null, name, null, null,
                joinSsids(ssids), null, null, null, false);

        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(Wifi.CONTENT_URI, null, null, null, "marker asc ");
            StringBuilder bssids = new StringBuilder();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String ssid = cursor.getString(
                            cursor.getColumnIndex("ssid"));
                    String bssid = cursor.getString(
                            cursor.getColumnIndex("bssid"));

                    MetokLog.debug(String.format("info's ssid:%s, bssid:%s\n",
                            ssid, bssid));
                    if (bssid != null && ssids.contains(ssid)) {
                        if (bssids.length() != 0)
                            bssids.append(",");
                        bssids.append(bssid);
                    }
                }

                result.setType("cell_then_wifi");
                result.setWifi_bssids(bssids.toString());
                result.setOwner(owner);
            }
        } catch (Exception e) {
            MetokLog.debug("genGeoFence failed");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Runs GeoFenceCellFiller on its own thread, so handleMessage returns without waiting for it.
     */
    private void startFence(GeoFence fence) {
        Thread thread = new Thread(new GeoFenceCellFiller(this, fence));
        thread.start();
    }

    /**
     * A handler's start does nothing if it is already running, so this simply adds the fence to a
     * running handler's set. A null type changes nothing, not even mStarted.
     */
    private void applyFenceState(GeoFence fence) {
        String type = fence.getType();
        if (type != null) {
            if (type.equals("wifi") || type.equals("cell_then_wifi")) {
                MetokLog.debug("start fence wifi");
                wifiFence.addFence(fence);
                wifiFence.start();
            }

            if (type.equals("cell") || type.equals("cell_then_wifi")) {
                MetokLog.debug("start fence cell");
                cellFence.addFence(fence);
                cellFence.start();
            }
            mStarted = true;
        }
    }

    // States: 3 = inside the fence, 5 = outside the fence
    private boolean shouldNotify(String state) {
        // Both states are read after the reporting handler has already updated its own. When the
        // cell handler confirms a leave it is at 5, so "Leave" goes out only if Wi-Fi is also at
        // 5; when Wi-Fi reports a leave, the cell handler must be at 5 too. "Back" goes out only
        // while Wi-Fi is at 3, so a cell entry alone (cell 3, Wi-Fi 5) is not broadcast. Any other
        // state string gives false.
        int wifiState = wifiFence.getWifiState();
        int cellState = cellFence.getState();
        boolean shouldSend = true;

        if ("Leave".equals(state)) {
            if (5 == cellState
                    && 5 == wifiState) {
                shouldSend = true;
            } else if (3 == cellState
                    && 5 == wifiState) {
                shouldSend = false;
            } else if (5 == cellState
                    && 3 == wifiState) {
                shouldSend = false;
            } else {
                shouldSend = false;
            }
        } else if ("Back".equals(state)) {
            if (3 == wifiState) {
                shouldSend = true;
            } else if (3 == cellState
                    && 5 == wifiState) {
                shouldSend = false;
            } else {
                shouldSend = false;
            }
        } else {
            shouldSend = false;
        }

        MetokLog.debug("notifyFenceOnwer: wifiState " + wifiState + ", cellState "
                + cellState + ", sendBroadcast " + shouldSend);

        return shouldSend;
    }

    /**
     * The broadcast is limited to the owner package by setPackage. It carries the fence name as
     * "Location" and "Back" or "Leave" as "State".
     */
    protected void notifyFenceOwner(String owner, String name, String state) {
        MetokLog.debug("notifyFenceOnwer Enter");
        MetokLog.debug("fence state: " + state + ", Fence name = " + name);

        if (shouldNotify(state)) {
            Intent intent = new Intent("com.xiaomi.metok.geofencing.state_change");
            intent.putExtra("Location", name);
            intent.putExtra("State", state);
            intent.setPackage(owner);
            mContext.sendBroadcast(intent);
        }
    }
}
