/*
 * Server side of the IGeoFencing binder interface. It decodes each incoming transaction by code,
 * checks the interface token, reads arguments in the order the client wrote them, and calls the
 * matching method implemented by a subclass. Getter transactions write a no-exception header
 * followed by the result, while makeUpFence and removeFence write nothing to the reply.
 */
package com.xiaomi.metok.fence;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class GeoFencingStub extends Binder implements IGeoFencing {
    /**
     * These codes must match the ones the client proxy sends for each method.
     */
    static final int TRANSACTION_makeUpFence = 1;
    static final int TRANSACTION_removeFence = 2;
    static final int TRANSACTION_getCurrentFenceName = 3;
    static final int TRANSACTION_getFenceSsids = 4;
    static final int TRANSACTION_getVersion = 5;

    public GeoFencingStub() {
        this.attachInterface(this, "com.xiaomi.metok.geofencing.IGeoFencing");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * enforceInterface throws SecurityException when the caller's token differs from the
     * descriptor. Unlisted codes fall through to Binder's own handling, and returning true marks
     * the call as handled.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.xiaomi.metok.geofencing.IGeoFencing");
                break;
            case TRANSACTION_makeUpFence: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                List<String> ssids = data.createStringArrayList();
                String fence_name = data.readString();
                makeUpFence(ssids, fence_name);
                break;
            }
            case TRANSACTION_removeFence: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String fence_name = data.readString();
                removeFence(fence_name);
                break;
            }
            case TRANSACTION_getCurrentFenceName: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String current_fence = getCurrentFenceName();
                reply.writeNoException();
                reply.writeString(current_fence);
                break;
            }
            case TRANSACTION_getFenceSsids: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String location = data.readString();
                List<String> ssids = getFenceSsids(location);
                reply.writeNoException();
                reply.writeStringList(ssids);
                break;
            }
            case TRANSACTION_getVersion: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                int value = getVersion();
                reply.writeNoException();
                reply.writeInt(value);
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }

        return true;
    }
}
