/*
 * Stand-in for the steps service's binder stub (com.miui.a.b): StepsServiceConnection turns the
 * bound IBinder into the interface with the static a(IBinder) (asInterface). A service extends
 * this class and implements B(); a remote binder is reached through a small transacting proxy.
 */
package com.miui.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class b extends Binder implements a {
    static final String DESCRIPTOR = "com.miui.a.a";
    static final int TRANSACTION_B = IBinder.FIRST_CALL_TRANSACTION;

    public b() {
        attachInterface(this, DESCRIPTOR);
    }

    /** asInterface: the local object when in-process, otherwise a proxy; null for null. */
    public static a a(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof a) {
            return (a) local;
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == TRANSACTION_B) {
            data.enforceInterface(DESCRIPTOR);
            boolean result = B();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static final class Proxy implements a {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public boolean B() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                mRemote.transact(TRANSACTION_B, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
