/*
 * Stand-in for the Whetstone system service client (com.miui.whetstone.WhetstoneManager), found by
 * reflection in location2.WhetstoneLocator: static requestCurrentLocation(String provider,
 * ILocationCallback) and cancelLocationRequest(ILocationCallback). A request asks Android's
 * LocationManager of the running application for the current location of the named provider and
 * hands the fix to the callback; a cancel drops the callback's pending request.
 */
package com.miui.whetstone;

import android.app.ActivityThread;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WhetstoneManager {
    private static final String TAG = "WhetstoneManager";
    /** Pending requests, keyed by the callback's binder. */
    private static final Map<IBinder, CancellationSignal> pending = new HashMap<>();

    private WhetstoneManager() {
    }

    public static void requestCurrentLocation(String provider, final ILocationCallback callback) {
        if (provider == null || callback == null) {
            Log.w(TAG, "requestCurrentLocation: provider or callback missing");
            return;
        }
        Context app = ActivityThread.currentApplication();
        LocationManager lm = app == null ? null : app.getSystemService(LocationManager.class);
        if (lm == null) {
            Log.w(TAG, "no LocationManager");
            return;
        }
        final IBinder key = callback.asBinder();
        final CancellationSignal signal = new CancellationSignal();
        synchronized (pending) {
            // A new request for the same callback replaces the old one.
            CancellationSignal old = pending.put(key, signal);
            if (old != null) {
                old.cancel();
            }
        }
        try {
            lm.getCurrentLocation(provider, signal, Runnable::run, location -> {
                synchronized (pending) {
                    if (pending.get(key) != signal) {
                        return; // cancelled or replaced
                    }
                    pending.remove(key);
                }
                if (location == null) {
                    Log.d(TAG, "no fix from " + provider);
                    return;
                }
                try {
                    callback.onLocationChanged(location);
                } catch (RemoteException e) {
                    Log.w(TAG, "callback gone", e);
                }
            });
        } catch (RuntimeException e) {
            // Unknown provider or missing location permission.
            Log.w(TAG, "requestCurrentLocation failed for " + provider, e);
            synchronized (pending) {
                if (pending.get(key) == signal) {
                    pending.remove(key);
                }
            }
        }
    }

    public static void cancelLocationRequest(ILocationCallback callback) {
        if (callback == null) {
            return;
        }
        CancellationSignal signal;
        synchronized (pending) {
            signal = pending.remove(callback.asBinder());
        }
        if (signal != null) {
            signal.cancel();
        }
    }
}
