/*
 * Stand-in for the Whetstone system service's location callback interface
 * (com.miui.whetstone.ILocationCallback), in AIDL form: the project's LocationCallbackProxy extends
 * Stub and implements onLocationChanged(Location); WhetstoneManager calls it with each fix.
 */
package com.miui.whetstone;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationCallback extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;

    abstract class Stub extends Binder implements ILocationCallback {
        static final String DESCRIPTOR = "com.miui.whetstone.ILocationCallback";
        static final int TRANSACTION_onLocationChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_onLocationChanged) {
                data.enforceInterface(DESCRIPTOR);
                Location location = data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null;
                onLocationChanged(location);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
