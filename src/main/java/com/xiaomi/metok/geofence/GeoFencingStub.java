/*
 * Server side of the fencing Binder interface: it unpacks each incoming transaction from its
 * Parcel and calls the matching abstract IGeoFencing method, which a subclass implements. Codes 1
 * to 7 map to removeGeoFences, removeAllFences, getTag, getFenceIds, getVersion, addGeoFence and
 * removeGeoFenceByIntent. Each argument is read in the order the caller wrote it, so caller and
 * stub must agree on both the codes and the argument order.
 */
package com.xiaomi.metok.geofence;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class GeoFencingStub extends Binder implements IGeoFencing {

    public GeoFencingStub() {
        // Registers this object under the interface descriptor, so a caller in the same process
        // that queries that descriptor gets this object directly instead of sending a transaction.
        attachInterface(this, "com.xiaomi.metok.geofencing.IGeoFencing");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the framework's descriptor query, so a remote caller can check which
            // interface this Binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.xiaomi.metok.geofencing.IGeoFencing");
                return true;
            }
            case 1: {
                // Rejects the call unless the Parcel starts with the same descriptor token; the
                // void calls (codes 1, 2, 6 and 7) write nothing into reply, not even the
                // no-exception header.
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                List<String> _arg0;
                _arg0 = data.createStringArrayList();
                String _arg1;
                _arg1 = data.readString();
                removeGeoFences(_arg0, _arg1);
                return true;
            }
            case 2: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String _arg;
                _arg = data.readString();
                removeAllFences(_arg);
                return true;
            }
            case 3: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String _result = getTag();
                // The no-exception header must come before the result, because the caller reads it
                // first to learn whether an exception was sent.
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case 4: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                String _arg;
                _arg = data.readString();
                List<String> _result = getFenceIds(_arg);
                reply.writeNoException();
                reply.writeStringList(_result);
                return true;
            }
            case 5: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                int _result = getVersion();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 6: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                double _arg0;
                _arg0 = data.readDouble();
                double _arg1;
                _arg1 = data.readDouble();
                float _arg2;
                _arg2 = data.readFloat();
                long _arg3;
                _arg3 = data.readLong();
                PendingIntent _arg4;
                // A nullable Parcelable travels as an int flag followed by the object: zero means
                // null, and any other value means a PendingIntent follows.
                if ((0 != data.readInt())) {
                    _arg4 = PendingIntent.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                String _arg5;
                _arg5 = data.readString();
                String _arg6;
                _arg6 = data.readString();
                addGeoFence(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                return true;
            }
            case 7: {
                data.enforceInterface("com.xiaomi.metok.geofencing.IGeoFencing");
                PendingIntent _arg;
                if ((0 != data.readInt())) {
                    _arg = PendingIntent.CREATOR.createFromParcel(data);
                } else {
                    _arg = null;
                }
                removeGeoFenceByIntent(_arg);
                return true;
            }
        }
        // Codes not handled above fall through to the default Binder handling.
        return super.onTransact(code, data, reply, flags);
    }
}
