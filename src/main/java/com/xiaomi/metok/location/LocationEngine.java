/*
 * Produces network location fixes for a ProviderListener, driven by a LocateThread. setRequest
 * sets the interval and wakes the thread. The thread calls fixCurrentLocation, which reuses the
 * last fix when nothing has moved, else tries the Wi-Fi and cell cache, then the server, and
 * finally the system network provider, whose answer returns through onLocation. updateLocation
 * stamps each fix, schedules the next one and reports it; nextUpdateTime, forceUpdate, moving and
 * stateChangeTime are shared with LocateThread and MotionStateListener.
 */
package com.xiaomi.metok.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.os.WorkSource;
import android.text.format.DateUtils;

import com.android.location.provider.ProviderRequestUnbundled;
import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.Config;
import com.xiaomi.metok.LocationListener;
import com.xiaomi.metok.LocationService;
import com.xiaomi.metok.MetokApp;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.MotionDetector;
import com.xiaomi.metok.WifiScanner;
import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.cell.WifiAp;
import com.xiaomi.metok.location2.LocationStatistics;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import org.json.JSONObject;

public class LocationEngine implements LocationListener {
	private Handler handler;
	private Location lastLocation;
    /**
     * Wall-clock time of the last report; a fix is reused only while this is not older than
     * stateChangeTime.
     */
    private long mUpdateTime;
    /**
     * Milliseconds between scheduled fixes; one day until a request with a positive interval sets
     * it.
     */
    private long updateInterval;
    /**
     * elapsedRealtimeNanos of the last report, returned by getLastFixTime.
     */
    private long lastFixElapsedNanos;
    private final Context mContext;
    private boolean mEnabled;
	private LocateThread updateThread;
	private ProviderRequestUnbundled request;
    private ProviderListener listener;
    private LocationCache cache;
    private LocationService locationService;
    boolean moving;
    boolean stillFlag;
    long stateChangeTime;
    /**
     * Wall-clock time of the next scheduled fix; Long.MAX_VALUE means none is scheduled.
     */
    long nextUpdateTime;
    /**
     * Volatile because setRequest writes it on the caller's thread while LocateThread reads and
     * clears it.
     */
    volatile boolean forceUpdate;
    private MotionStateListener motionListener;

	public LocationEngine(final Context context, final Handler handler) {
		mContext = context;
		this.handler = handler;
	}

	/**
	 * LocationCache.init runs before getInstance so the cache exists; enable comes last because it
	 * registers motionListener and may start the thread that reads these fields.
	 */
	public void start(final ProviderListener listener) {
		MetokLog.debug("engine started");
		this.listener = listener;
		updateInterval = DateUtils.DAY_IN_MILLIS;
		nextUpdateTime = Long.MAX_VALUE;
		locationService = LocationService.getInstance();
		LocationCache.init(mContext);
		cache = LocationCache.getInstance();
		motionListener = new MotionStateListener(this);
		enable();
	}
	
	public void stop() {
		request = null;
		disable();
		MetokLog.debug("engine stopped");
	}

	/**
	 * Stamping stateChangeTime with the current time means no fix from before enabling is reused.
	 */
	public void enable() {
		if (!mEnabled) {
			mEnabled = true;

			moving = MotionDetector.getInstance().isMoving();
			stillFlag = MotionDetector.getInstance().isStill();
			stateChangeTime = System.currentTimeMillis();
			MotionDetector.getInstance().addListener(motionListener);

			// A thread paused by disable is woken by the next request instead of replaced.
			if (updateThread == null) {
				updateThread = new LocateThread(this, "metok_locate");
				updateThread.start();
			}
		}
	}

	/**
	 * Clearing lastLocation keeps a fix from before disabling from being reused later.
	 */
	public void disable() {
		if (mEnabled) {
			mEnabled = false;
			// The thread is paused, not ended; a later enable keeps it.
			updateThread.pause();
			MotionDetector.getInstance().removeListener(motionListener);
			lastLocation = null;
		}
	}

	public void setRequest(final ProviderRequestUnbundled request, final WorkSource workSource) {
		if (!mEnabled) {
			MetokLog.warn("metok lp not enabled");
			return;
		}
		if (request == null) {
			MetokLog.warn("metok lp invalid request");
			return;
		}
		this.request = request;
		if (this.request.getReportLocation()) {
			long interval = this.request.getInterval();
			MetokLog.debug(String.format("interval = %d, mUpdateInterval = %d", interval, updateInterval));
			// Example: a 1000 ms interval with a 5000 ms minimum becomes 5000, and an interval of
			// 0 or less keeps the previous one.
			if (interval > 0) {
				if (interval < Config.getInstance().getLocMinUpdateInterval()) {
					interval = Config.getInstance().getLocMinUpdateInterval();
				}
			}
			if (interval > 0) {
				updateInterval = interval;
			}
			// forceUpdate lets the thread skip its wait, and requestUpdate also ends a pause.
			forceUpdate = true;
			updateThread.requestUpdate();
		} else {
			MetokLog.debug("pause lp thread");
			updateThread.pause();
		    updateInterval = DateUtils.DAY_IN_MILLIS;
		    nextUpdateTime = Long.MAX_VALUE;
		}
	}

	public long getLastFixTime() {
		return lastFixElapsedNanos;
	}

    /**
     * Stores the same location under the first SIM's cell, the second SIM's cell on multi-SIM
     * devices and the connected Wi-Fi access point, skipping any that is null.
     */
    private void cacheLocation(Location location) {
        CellMonitor monitor = CellMonitor.getInstance();
        CellRecord cell = monitor.getCell(0);
		if (cell != null) {
            MetokLog.debug("add location into cache 0");
            cache.saveCellLocation(cell, location);
        }

		if (monitor.getPhoneCount() > 1) {
			cell = monitor.getCell(1);
			if (cell != null) {
                MetokLog.debug("add location into cache 1");
                cache.saveCellLocation(cell, location);
            }
		}

        WifiAp ap = WifiScanner.getInstance().getConnectedAp();
        if (ap != null) {
            MetokLog.debug("add location into cache 2");
            cache.saveWifiLocation(ap, location);
        }
    }

    /**
     * Expects JSON such as {"err":false,"position":{"lat":..,"lng":..}}. An err of true, a missing
     * field or any parse error gives null, and a result has an empty provider and a fixed 100 m
     * accuracy.
     */
    private Location queryServerLocation() {
        String resp = GeoLocator.requestLocation();
        MetokLog.debug("location resp: " + resp);

        if (resp == null || resp.isEmpty()) {
            return null;
        }

        Location loc = new Location("");

        try {
            JSONObject json = new JSONObject(resp);
            boolean err = json.getBoolean("err");
            if (err) {
                MetokLog.error("location resp err==" + err);
                return null;
            }

            JSONObject pos = json.getJSONObject("position");
            double lat = pos.getDouble("lat");
            double lng = pos.getDouble("lng");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAccuracy(100.0f);

            return loc;
        } catch (Exception e) {
            MetokLog.error("parse location error");
            return null;
        }
    }

    /**
     * Lookup order is the connected Wi-Fi access point, then the first SIM's cell, then the second
     * SIM's. If slot 0 has no cell, slot 1 is tried first, and on a miss it is not tried again.
     */
    private Location queryLocalCache() {
        MetokLog.debug("try local cache");
        Location loc = null;

        WifiAp ap = WifiScanner.getInstance().getConnectedAp();
        if (ap != null) {
            loc = cache.getWifiLocation(ap);

            if (loc != null) {
                return loc;
            }
        }

        int id = 0;
		CellMonitor monitor = CellMonitor.getInstance();
		CellRecord cell = monitor.getCell(0);
        if (cell == null && monitor.getPhoneCount() > 1) {
            cell = monitor.getCell(1);
            id = 1;
        }

        if (cell == null) {
            MetokLog.error("no sim card");
            return null;
        }

        loc = cache.getCellLocation(cell);

        if (loc == null && id == 0 && monitor.getPhoneCount() > 1) {
        	// get cached location of the other cell;
        	cell = monitor.getCell(1);
        	if (cell == null)
        		return null;
        	
        	loc = cache.getCellLocation(cell);
        }

        return loc;
    }

	/**
	 * Counts client packages from the stored comma list for the statistics, e.g. "a,b,c" gives 3,
	 * and null or empty gives 0.
	 */
	final Location fixCurrentLocation() {

		String packages = MetokApp.getInstance().getStoredValue();
		int count = 0;
		if (packages == null || packages.isEmpty()) {
			MetokLog.debug("locallocation package name str: isEmpty or NULL");
		} else {
			count = packages.split(",").length;
		}
		
        Location loc;

        // The last fix is reused when one exists, was reported after the last motion change and
        // the device isn't moving; updateLocation then restamps that same object.
        if (lastLocation != null && mUpdateTime >= stateChangeTime && !moving) {
            MetokLog.debug("use last update");
    		LocationStatistics.getInstance(mContext).addMetokCount(count);
    		LocationStatistics.getInstance(mContext).updateLocalLocation(packages);
            return lastLocation;
        }

        loc = queryLocalCache();
        if (loc == null) {
            loc = queryServerLocation();
            if (loc == null) {
                // The system provider's answer arrives later in onLocation, which reports and
                // caches it. Returning null here skips updateLocation, so the schedule moves on
                // here.
                nextUpdateTime = System.currentTimeMillis() + updateInterval;
                MetokLog.debug("use system lp");
                locationService.requestLocation("network", this, handler.getLooper());
                return null;
            }
            // Server answers are cached under the current cells and Wi-Fi; cache hits are not
            // written back.
            cacheLocation(loc);
        } else {
    		LocationStatistics.getInstance(mContext).updateLocalLocation(packages);
        }
        
		LocationStatistics.getInstance(mContext).addMetokCount(count);

        return loc;
	}

    /**
     * Example: with a 60000 ms interval, a report at time t schedules the next fix for t + 60000.
     * The location gets the report's wall and elapsed times, and the listener receives that same
     * object.
     */
    final void updateLocation(final Location location) {
		mUpdateTime = System.currentTimeMillis();
        nextUpdateTime = mUpdateTime + updateInterval;
        lastFixElapsedNanos = SystemClock.elapsedRealtimeNanos();
        location.setTime(mUpdateTime);
        location.setElapsedRealtimeNanos(lastFixElapsedNanos);
        lastLocation = location;
        if (this.listener != null) {
            MetokLog.debug("report location: " + lastLocation);
            this.listener.onLocationChanged(lastLocation);
        }
    }

	/**
	 * Writes one line, "LP: mEnabled=" and the flag, followed by the request when one is set.
	 */
	public void dump(final FileDescriptor fd, final PrintWriter pw, final String[] args) {
		StringBuilder sb = new StringBuilder();
		sb.append("LP: mEnabled=" + mEnabled);
		if (request != null) {
			sb.append(' ').append(request);
		}
		sb.append('\n');
		pw.append(sb);
	}
    
    public void clearLastLocation() {
		lastLocation = null;
	}

	@Override
	public void onLocation(Location location) {
		if (location != null) {
			Location loc = new Location("");
			loc.setLatitude(location.getLatitude());
			loc.setLongitude(location.getLongitude());
			loc.setAccuracy(location.getAccuracy());
			updateLocation(loc);
			cacheLocation(loc);
		}
	}

}
