/*
 * Stand-in for the steps service's binder interface (com.miui.a.a), as StepCounter uses it:
 * B() says whether the device can count steps. Implemented by com.miui.a.b (the AIDL-style stub).
 */
package com.miui.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {
    boolean B() throws RemoteException;
}
