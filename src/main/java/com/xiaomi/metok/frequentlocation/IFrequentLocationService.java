/*
 * Binder interface with one call: request frequent locations for comma-separated types, answered
 * through the callback.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.IInterface;

public interface IFrequentLocationService extends IInterface {
    void requestAddress(String frequentTypes, IFrequentLocationServiceCompleted callback);
}
