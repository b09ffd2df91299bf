/*
 * Client-side binder proxy for the completion callback. onResult writes the interface token and
 * the string, then sends transaction code 1 to the remote binder, where
 * CompletedCallbackStub.onTransact unpacks it.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CompletedCallbackProxy implements IFrequentLocationServiceCompleted {
    private IBinder mRemote;

    CompletedCallbackProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    /**
     * The call blocks (flags 0), and readException rethrows any exception the remote side wrote
     * into the reply. Both parcels are recycled even when the call fails.
     */
    @Override
    public void onResult(String result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.xiaomi.metok.frequentlocation.IFrequentLocationServiceCompleted");
            _data.writeString(result);
            this.mRemote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
