/*
 * Bound service that answers frequent-location requests from a cached server response. onBind
 * hands out one FrequentLocationServiceImpl. Its requestAddress chooses between a cache hit
 * through notifyCallback and a fresh fetch through fetchFromServer, whose FetchServerTask later
 * calls saveCache and filterByFrequentTypes. The raw response lives both in the "cache"
 * preferences file, with its save time, and in cachedResponse, which the binder and the task both
 * write.
 */
package com.xiaomi.metok.frequentlocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.metok.Logger;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class FrequentLocationService extends Service {
    /**
     * FrequentLocationServiceImpl holds this lock for the whole cache decision, so concurrent
     * binder calls do not interleave reads and clears of the preferences.
     */
    static final Object mLock = new Object();
    private Context mContext;
    private FrequentLocationServiceImpl binder;
    /**
     * Set in onCreate, and every cache method here reads it, so they all rely on onCreate having
     * run.
     */
    SharedPreferences preferences;
    private FetchServerTask fetchTask;
    /**
     * Starts empty, so filterByFrequentTypes returns null until a response has been read from the
     * cache or the server.
     */
    String cachedResponse = "";

    @Override
    public void onCreate() {
        Logger.logDebug("FrequentLocationService..onCreate");
        mContext = this;
        preferences = mContext.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug("FrequentLocationService..On StartCommand");
        // With either build flag set, the system does not restart the service after killing it;
        // otherwise START_STICKY asks for a restart.
        if (Build.IS_CTS_BUILD || Build.IS_CTA_BUILD) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug("FrequentLocationService..onBind");
        // Created on the first bind and reused for every later bind.
        if (binder == null) {
            binder = new FrequentLocationServiceImpl(this);
        }
        return binder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug("FrequentLocationService..onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("FrequentLocationService..onDestroy");
    }

    /**
     * Filters whatever cachedResponse currently holds, so the caller must set it first. A
     * RemoteException from a dead client is logged and dropped.
     */
    void notifyCallback(String frequentTypes, IFrequentLocationServiceCompleted callback) {
        String filteredResult = filterByFrequentTypes(frequentTypes, cachedResponse);
        if (callback != null) {
            try {
                callback.onResult(filteredResult);
            } catch (RemoteException e) {
                Logger.logDebugException("getMetokAddressInfoFromCache..RemoteException", e);
            }
        }
    }

    final void fetchFromServer(String requestType, IFrequentLocationServiceCompleted callback) {
        fetchTask = new FetchServerTask(this, requestType, callback);
        // execute returns at once; the task finishes asynchronously and reports to the callback
        // itself.
        fetchTask.execute(new Void[0]);
        fetchTask = null;
    }

    /**
     * Returns null when either argument is empty or the response has err true; otherwise returns a
     * JSON object holding only the requested keys. Example: types "home,work" against
     * frequentLocations {"home":"A","gym":"B"} give {"home":"A"}. A JSON failure is logged, and
     * whatever was collected before it is returned, possibly "{}".
     */
    final String filterByFrequentTypes(String frequentTypes, String response) {
        if (TextUtils.isEmpty(frequentTypes) || TextUtils.isEmpty(response)) {
            return null;
        }
        JSONObject locationObject = new JSONObject();
        try {
            JSONObject respObject = new JSONObject(response);
            boolean err = respObject.getBoolean("err");
            if (err) {
                Logger.logError("frequent resp err==" + err);
                return null;
            }
            String frequentLocationsString = respObject.getString("frequentLocations");
            JSONObject frequentLocation = new JSONObject(frequentLocationsString);
            for (String frequentType : frequentTypes.split(",")) {
                if (frequentLocation.has(frequentType)) {
                    locationObject.put(frequentType, frequentLocation.getString(frequentType));
                }
            }
        } catch (JSONException e) {
            Logger.logDebugException("getResultByFrequentType..JSONException", e);
        }
        return locationObject.toString();
    }

    void saveCache(String response, long now) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("cache_request_result", response);
        editor.putLong("last_update_time", now);
        // commit writes synchronously, so the response and its time are stored before the callback
        // is invoked.
        editor.commit();
    }

    final String getCachedResult() {
        return this.preferences.getString("cache_request_result", "");
    }

    /**
     * Returns 0 when nothing is saved, which makes the cache look expired to the age check.
     */
    final long getLastUpdateTime() {
        return this.preferences.getLong("last_update_time", 0);
    }
}
