/*
 * Callback interface through which the service returns the filtered JSON result string, or null.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFrequentLocationServiceCompleted extends IInterface {
    void onResult(String result) throws RemoteException;
}
