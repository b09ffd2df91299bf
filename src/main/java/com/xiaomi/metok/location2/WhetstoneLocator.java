/*
 * Passes location requests to WhetstoneManager, which is reached by reflection. Each
 * LocationListener2 is wrapped in a LocationCallbackProxy that delivers results on a handler
 * thread. The static block looks up the manager's request and cancel methods once; if the lookup
 * fails they stay null, and requests and cancels do nothing. The single locator instance keeps a
 * map from listener to proxy, so a cancel passes the same callback object that the request
 * registered.
 */
package com.xiaomi.metok.location2;

import android.content.Context;
import android.os.Looper;

import com.miui.whetstone.ILocationCallback;
import com.xiaomi.metok.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;

/*
 * Requests the current location from WhetstoneManager through reflection.
 */
public final class WhetstoneLocator {
    private Context mContext;
    /**
     * Guarded by its own lock; holds one proxy per listener.
     */
    private HashMap<LocationListener2, LocationCallbackProxy> callbacks;

    private static WhetstoneLocator instance = null;

    private static Class managerClass = null;
    private static Method requestMethod = null;
    private static Method cancelMethod = null;

    static {
        try {
            managerClass = Class.forName("com.miui.whetstone.WhetstoneManager");
            requestMethod = managerClass.getMethod(
                    "requestCurrentLocation",
                    String.class, ILocationCallback.class);
            cancelMethod = managerClass.getMethod(
                    "cancelLocationRequest",
                    ILocationCallback.class);
        } catch (Exception e) {
            Logger.logDebug("can't use WhetstoneManager");
            e.printStackTrace();
        }
    }

    /**
     * Created lazily; the context from the first call is kept and later ones are ignored.
     */
    public static synchronized WhetstoneLocator getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new WhetstoneLocator(context);
        }
        return instance;
    }

    private WhetstoneLocator(Context context)
    {
        mContext = context;
        callbacks = new HashMap<LocationListener2, LocationCallbackProxy>();
    }

    /*
     * Register a callback to the WhetstoneManager and notify the caller on location changed.
     */
    public void requestLocation(String provider, LocationListener2 listener, Looper looper) {
        // A null listener yields a null callback, which is still passed to the manager.
        requestCurrentLocation(provider, obtainCallback(listener, looper));
    }

    /*
     * Cancel the request registered for the given listener.
     */
    public void cancelLocation(LocationListener2 listener) {
        synchronized(callbacks) {
            // Removing the entry under the lock means a later request for this listener builds a
            // fresh proxy.
            LocationCallbackProxy callback = callbacks.remove(listener);
            if(callback != null)
            {
                cancelLocationRequest(callback);
            }
        }
    }

    private LocationCallbackProxy obtainCallback(LocationListener2 listener, Looper looper) {
        if(listener == null)
        {
            return null;
        }
        else
        {
            synchronized(callbacks) {
                // An existing proxy is reused, so the looper given on a later request is ignored
                // and results keep arriving on the first looper's thread.
                LocationCallbackProxy callback = callbacks.get(listener);
                if(callback == null)
                {
                    callback = new LocationCallbackProxy(listener, looper);
                }

                callbacks.put(listener, callback);
                return callback;
            }
        }
    }

    private void requestCurrentLocation(String provider,
            ILocationCallback callback) {
        if(requestMethod != null)
        {
            try
            {
                // Invoked with no target, as a static method; any exception is logged and
                // swallowed, so the request is dropped.
                requestMethod.invoke(null, provider, callback);
            } catch (Exception e) {
                Logger.logDebug("error calling requestCurrentLocation");
                e.printStackTrace();
            }
        }
    }
    
    private void cancelLocationRequest(ILocationCallback callback) {
        if(cancelMethod != null)
        {
            try
            {
                cancelMethod.invoke(null, callback);
            } catch (Exception e) {
                Logger.logDebug("error calling requestCurrentLocation");
                e.printStackTrace();
            }
        }
    }
}
