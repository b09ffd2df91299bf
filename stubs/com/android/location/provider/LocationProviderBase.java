/*
 * Stand-in for the platform's unbundled location-provider library base class
 * com.android.location.provider.LocationProviderBase, which NetworkLocationProvider extends:
 * constructor (tag, properties), getBinder(), reportLocation(Location), the on... callbacks and
 * the default onSendExtraCommand. getBinder() returns a ProviderBinder, the object the host
 * service hands out from onBind: the system side (after binding) drives the provider through its
 * enable/disable/setRequest/getStatus/getStatusUpdateTime/sendExtraCommand/dump methods, which
 * forward to the callbacks on the caller's thread (the subclass checks Binder.getCallingUid()
 * itself), and attaches android.location.LocationListener's that receive every reported fix.
 */
package com.android.location.provider;

import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.WorkSource;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationProviderBase {
    private final String mTag;
    private final ProviderPropertiesUnbundled mProperties;
    private final ProviderBinder mBinder = new ProviderBinder();
    private final CopyOnWriteArrayList<LocationListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile Location mLastReported;

    public LocationProviderBase(String tag, ProviderPropertiesUnbundled properties) {
        mTag = tag;
        mProperties = properties;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    /** Hands a copy of the fix to every attached listener and keeps it as the last report. */
    public void reportLocation(Location location) {
        Location copy = new Location(location);
        mLastReported = copy;
        Log.d(mTag, "reportLocation " + copy);
        for (LocationListener l : mListeners) {
            l.onLocationChanged(new Location(copy));
        }
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract void onSetRequest(ProviderRequestUnbundled request, WorkSource source);

    public abstract void onDump(FileDescriptor fd, PrintWriter pw, String[] args);

    public abstract int onGetStatus(Bundle extras);

    public abstract long onGetStatusUpdateTime();

    /** Commands the provider does not know are refused. */
    public boolean onSendExtraCommand(String command, Bundle extras) {
        return false;
    }

    /** The provider's binder: what the location system holds after binding the host service. */
    public final class ProviderBinder extends Binder {
        public ProviderPropertiesUnbundled getProperties() {
            return mProperties;
        }

        public void enable() {
            onEnable();
        }

        public void disable() {
            onDisable();
        }

        public void setRequest(ProviderRequestUnbundled request, WorkSource source) {
            onSetRequest(request, source);
        }

        public int getStatus(Bundle extras) {
            return onGetStatus(extras);
        }

        public long getStatusUpdateTime() {
            return onGetStatusUpdateTime();
        }

        public boolean sendExtraCommand(String command, Bundle extras) {
            return onSendExtraCommand(command, extras);
        }

        /** Where reported fixes go; the listener is called on the reporting thread. */
        public void addLocationListener(LocationListener listener) {
            mListeners.addIfAbsent(listener);
        }

        public void removeLocationListener(LocationListener listener) {
            mListeners.remove(listener);
        }

        /** The last fix reported through reportLocation, or null. */
        public Location getLastReportedLocation() {
            return mLastReported == null ? null : new Location(mLastReported);
        }

        public void dump(PrintWriter pw, String[] args) {
            onDump(null, pw, args);
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            onDump(fd, pw, args);
        }
    }
}
