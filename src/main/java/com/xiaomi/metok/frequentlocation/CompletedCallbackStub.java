/*
 * Receiving side of the completion callback. Subclasses implement onResult, and onTransact turns
 * transaction code 1 into that call. asInterface gives callers either a matching local object or a
 * CompletedCallbackProxy around a remote binder.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CompletedCallbackStub extends Binder implements IFrequentLocationServiceCompleted {
    private static final String DESCRIPTOR = "com.xiaomi.metok.frequentlocation.IFrequentLocationServiceCompleted";

    /**
     * Returns null for a null binder. Returns the local object when queryLocalInterface yields one
     * of the right type; otherwise returns a proxy that goes through transact.
     */
    public static IFrequentLocationServiceCompleted asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin == null || !(iin instanceof IFrequentLocationServiceCompleted)) {
            return new CompletedCallbackProxy(obj);
        }
        return (IFrequentLocationServiceCompleted) iin;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // enforceInterface rejects a parcel whose token differs from the descriptor, so a
                // mismatched caller fails before onResult runs.
                data.enforceInterface(DESCRIPTOR);
                onResult(data.readString());
                reply.writeNoException();
                return true;
            // Replies with the descriptor so the other side can check which interface it reached.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
