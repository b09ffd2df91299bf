/*
 * Serves as the platform's unbundled network location provider. Binder callbacks from the system
 * uid become LocationHandler messages, so engine start, stop and requests run on one looper. Fixes
 * come back through onLocationChanged, which marks them and posts message 4 for reporting. A set
 * of client package names, loaded from configuration and reloaded by ConfigReloadListener, answers
 * the metok_takeover extra command, and a user-switch receiver clears the engine's last location.
 */
package com.xiaomi.metok.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.WorkSource;

import com.android.location.provider.LocationProviderBase;
import com.android.location.provider.ProviderPropertiesUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.xiaomi.metok.ConfigChangeListener2;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.location2.LocationEngine;
import com.xiaomi.metok.location2.PositionListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;

public class NetworkLocationProvider extends LocationProviderBase implements
		PositionListener {

	private final Context mContext;
	private final HashSet clientPackages = new HashSet();
	final LocationEngine engine;

	/**
	 * Declares low power use and coarse accuracy for the provider.
	 */
	private static ProviderPropertiesUnbundled PROPERTIES;
	static {
		PROPERTIES = ProviderPropertiesUnbundled.create(true, false, true,
				false, false, false, false, Criteria.POWER_LOW,
				Criteria.ACCURACY_COARSE);
	}

	public NetworkLocationProvider(Context ctx, Looper looper) {
		super("lp.NetworkLocationProvider", PROPERTIES);
		mContext = ctx;
		// The handler is built before the engine, which takes it.
		mHandler = new LocationHandler(this, looper);
		engine = new LocationEngine(mContext, mHandler);
		configListener = new ConfigReloadListener(this);
		MetokConfig.getInstance().addListener(configListener);
		initialize();

		IntentFilter filter = new IntentFilter();
		// Read by reflection; if the constant can't be read, no user-switch receiver is
		// registered. The receiver runs on mHandler's thread.
		String userSwitchAction = (String) getStaticField(Intent.class,
				"ACTION_USER_SWITCHED");
		if (userSwitchAction != null) {
			filter.addAction(userSwitchAction);
			mContext.registerReceiver(new UserSwitchReceiver(this, userSwitchAction), filter, null, mHandler);
		}
	}

    private void initialize() {
        loadClientPackages();
    }
    
    /**
     * Rebuilds the set from scratch, e.g. "a,b,a" gives {a, b}. Names aren't trimmed, so "a, b"
     * stores " b", and a null or empty list leaves the set empty.
     */
    final void loadClientPackages() {
    	clientPackages.clear();
        String clients = MetokConfig.getInstance().getClientList();
        if (clients != null && !clients.isEmpty()) {
            try {
                for (String name : clients.split(","))
                	clientPackages.add(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.logDebug("client_pack_list: isEmpty or NULL");
        }
    }

	/**
	 * Only uid 1000, Android's system uid, passes; any other caller is logged and its call
	 * ignored.
	 */
	private boolean isCallerAllowed() {
		boolean allowed = false;
		final int uid = Binder.getCallingUid();
		if (uid == 1000) {
			allowed = true;
		} else {
			Logger.logError("calling uid=" + uid);
		}
		return allowed;
	}

	private final Handler mHandler;
	private ConfigChangeListener2 configListener;

	@Override
	public void onLocationChanged(Location location) {
		// Relabels the fix as coming from the network provider; makeComplete is looked up by
		// reflection and skipped if it can't be called.
		location.setProvider("network");
		try {
			final Method makeComplete = Location.class
					.getMethod("makeComplete");
			makeComplete.invoke(location);
		} catch (Exception e) {
		}

		Bundle extras = new Bundle();
		// Extras are replaced with a bundle holding the metok_magic marker; if encoding fails, the
		// fix is dropped without a report.
		try {
			extras.putByteArray("metok_magic", "metok".getBytes("utf-8"));
		} catch (Exception e) {
			Logger.logError("create bundle error");
			return;
		}

		location.setExtras(extras);
		// Message 4 makes LocationHandler report the fix on the handler thread.
		mHandler.obtainMessage(4, location).sendToTarget();
	}
	
	@Override
	public void onEnable() {
		if (isCallerAllowed()) {
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onDisable() {
		if (isCallerAllowed()) {
			mHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onSetRequest(ProviderRequestUnbundled request,
			WorkSource source) {
		// The names are stored first, so the fix the request starts sees them, and even when the
		// caller check fails. Null names are skipped: a null first name then "b" gives ",b".
		final StringBuilder builder = new StringBuilder();
		for (int i = 0, N = source.size(); i < N; i++) {
			String name = source.getName(i);
			if (name != null) {
				if (i == 0) {
					builder.append(name);
				} else {
					builder.append(",").append(name);
				}
			}
		}
		String workSource = builder.toString();
		if (workSource != null && workSource.length() > 0) {
			MetokApplication.getInstance().setTag(workSource);
		}
		if (isCallerAllowed()) {
			mHandler.obtainMessage(3, new RequestMessage(request, source))
					.sendToTarget();
		}
	}

	@Override
	public void onDump(FileDescriptor fd, PrintWriter pw, String[] args) {
		if (isCallerAllowed()) {
			engine.dump(fd, pw, args);
		}
	}

	@Override
	public int onGetStatus(Bundle extras) {
		if (isCallerAllowed()) {
			return LocationProvider.AVAILABLE;
		}
		return LocationProvider.TEMPORARILY_UNAVAILABLE;
	}

	@Override
	public long onGetStatusUpdateTime() {
		if (isCallerAllowed()) {
			// Callers other than the system get 0.
			return engine.getLastFixNanos();
		}
		return 0;
	}

	@Override
	public boolean onSendExtraCommand(String command, Bundle extras) {
		// Only bundles whose metok_magic bytes decode to "metok" are handled here; others go to
		// the base class.
		if (extras == null || !extras.containsKey("metok_magic")) {
			return super.onSendExtraCommand(command, extras);
		} else {
			try {
				String magic = new String(extras.getByteArray("metok_magic"),
						"utf-8");
				if (!magic.equals("metok")) {
					return super.onSendExtraCommand(command, extras);
				}
				// The provider and client arrays are decoded with the platform default charset. A
				// missing array or any other exception ends in false, as do unsupported commands.
				if (command.equals("metok_takeover")) {
					String provider = new String(
							extras.getByteArray("metok_provider"));
					String client = new String(
							extras.getByteArray("metok_client"));
					return shouldTakeover(provider, client);
				} else {
					Logger.logWarning("command unsupported: " + command);
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * The GPS provider is never taken over. Otherwise takeover needs the feature enabled in config
	 * and the client in clientPackages, e.g. a listed client "x" gives true. An unlisted client
	 * under an enabled feature counts one system use instead.
	 */
	private boolean shouldTakeover(String provider, String client) {
        if (provider.equals(LocationManager.GPS_PROVIDER))
            return false;

        final boolean result;

        if (!MetokConfig.getInstance().isLpEnabled()) {
            result = false;
        } else {
    		if (clientPackages.contains(client)) {
                result = true;
                Logger.logDebug(String.format("takeover: %s, %s", provider, client));
            } else {
                result = false;
                LocationUsageManager.getInstance(mContext).updateSystemCount();
            }
        }

        return result;
    }
	
	/**
	 * Returns null when the field is missing, not public or can't be read.
	 */
	private Object getStaticField(Class cls, String fieldName) {
		Object obj = null;
		try {
			Field f = cls.getField(fieldName);
			obj = f.get(null);
		} catch (Exception e) {
		}
		return obj;
	}
}
