/*
 * Binder contract for managing fences: fences are added by latitude, longitude, radius, timeout,
 * PendingIntent, tag and type, and removed by id list, by type or by intent; GeoFencingStub serves
 * it.
 */
package com.xiaomi.metok.geofence;

import android.app.PendingIntent;
import android.os.IInterface;

import java.util.List;

public interface IGeoFencing extends IInterface {

    String getTag();

    void addGeoFence(double latitude, double longitude, float radius, long timeout,
                           PendingIntent intent, String tag, String geoType);
    void removeGeoFences(List<String> fenceIds, String geoType);
    void removeAllFences(String geoType);
    void removeGeoFenceByIntent(PendingIntent intent);
    List<String> getFenceIds(String geoType);
    int getVersion();
}
