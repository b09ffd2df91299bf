/*
 * Binder interface for creating, removing and querying named fences and reading a version;
 * GeoFencingStub dispatches calls to it.
 */
package com.xiaomi.metok.fence;

import android.os.IInterface;

import java.util.List;

public interface IGeoFencing extends IInterface {
    void makeUpFence(List<String> ssids, String name);

    void removeFence(String name);

    String getCurrentFenceName();

    List<String> getFenceSsids(String name);

    int getVersion();
}
