/*
 * Requests one-off locations from WhetstoneManager, reached by reflection, for LocationCallback
 * listeners. Each listener is wrapped once in a LocationCallbackProxy kept in proxies, so
 * removeLocation can cancel with the same binder object. The class and its two methods are
 * resolved once in the static initializer, and if that fails, requests and cancels do nothing. The
 * instance is a synchronized lazy singleton holding the first caller's context.
 */
package com.xiaomi.metok.location;

import android.content.Context;
import android.os.Looper;

import com.miui.whetstone.ILocationCallback;
import com.xiaomi.metok.MetokLog;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class WhetstoneLocator {
	private Context mContext;

	private static WhetstoneLocator instance = null;

	public static synchronized WhetstoneLocator getInstance(Context context) {
		if (instance == null)
			instance = new WhetstoneLocator(context);
		return instance;
	}

	private HashMap<LocationCallback, LocationCallbackProxy> proxies;

	private WhetstoneLocator(Context ctx) {
		mContext = ctx;
		proxies = new HashMap<LocationCallback, LocationCallbackProxy>();
	}

	public void requestLocation(String provider, LocationCallback listener,
			Looper looper) {
		LocationCallbackProxy proxy = getProxy(listener, looper);
		requestCurrentLocation(provider, proxy);
	}

	public void removeLocation(LocationCallback listener) {
		// This is the lock getProxy uses, so the map is never changed by both at once.
		synchronized (proxies) {
			LocationCallbackProxy proxy = proxies
					.remove(listener);
			if (proxy != null) {
				cancelLocationRequest(proxy);
			}
		}
	}

	/**
	 * A listener already in the map keeps its first proxy, so a looper passed later is ignored; a
	 * null listener yields null.
	 */
	private LocationCallbackProxy getProxy(LocationCallback listener,
			Looper looper) {
		LocationCallbackProxy proxy = null;
		if (listener == null)
			return null;

		synchronized (proxies) {
			proxy = proxies.get(listener);
			if (proxy == null) {
				proxy = new LocationCallbackProxy(listener, looper);
			}
			proxies.put(listener, proxy);
		}
		return proxy;
	}
	
	// whetstone
	private static Class whetstoneClass;
    private static Method requestMethod;
    private static Method cancelMethod;
    
    static {
    	try {
			whetstoneClass = Class.forName("com.miui.whetstone.WhetstoneManager");
			requestMethod = whetstoneClass.getMethod("requestCurrentLocation", String.class, ILocationCallback.class);
			cancelMethod = whetstoneClass.getMethod("cancelLocationRequest", ILocationCallback.class);
		} catch (Exception e) {
			MetokLog.debug("can't use WhetstoneManager");
			e.printStackTrace();
		}
    }

    /**
     * invoke with a null target calls the static method; failures are logged and otherwise
     * ignored.
     */
    private void requestCurrentLocation(String provider, ILocationCallback callback) {
    	if (null == requestMethod)
    		return;
    	
        try {
        	requestMethod.invoke(null, provider, callback);
		} catch (Exception e) {
			MetokLog.debug("error calling requestCurrentLocation");
			e.printStackTrace();
		}
    }
    
    private void cancelLocationRequest(ILocationCallback callback) {
    	if (null == cancelMethod)
    		return;
    	
        try {
			cancelMethod.invoke(null, callback);
		} catch (Exception e) {
			MetokLog.debug("error calling requestCurrentLocation");
			e.printStackTrace();
		}
    }
}
