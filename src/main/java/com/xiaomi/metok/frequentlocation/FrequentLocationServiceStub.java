/*
 * Service-side binder for IFrequentLocationService. Attaching itself under the descriptor lets
 * in-process callers get this object directly. onTransact decodes transaction code 1 into
 * requestAddress, with the callback binder wrapped by CompletedCallbackStub.asInterface.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class FrequentLocationServiceStub extends Binder implements IFrequentLocationService {
    private static final String DESCRIPTOR = "com.xiaomi.metok.frequentlocation.IFrequentLocationService";

    public FrequentLocationServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                // Reads the types string and then the callback binder, the order a client must
                // write them in. A null binder gives a null callback, and then no result is
                // delivered.
                requestAddress(data.readString(), CompletedCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
