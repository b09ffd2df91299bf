package com.xiaomi.metok.geofence;

import android.app.PendingIntent;
import android.os.IInterface;

import java.util.List;

public interface IGeoFencing extends IInterface {

    abstract String getTag();

    abstract void addGeoFence(double lat, double lon, float radius, long expire,
                           PendingIntent pendingInt, String radiotype, String fence_id);
    abstract void removeGeoFences(List<String> fence_ids, String pkgname);
    abstract void removeAllFences(String pkgname);
    abstract void removeGeoFenceByIntent(PendingIntent pendingInt);
    abstract List<String> getFenceIds(String pkgname);
    abstract int getVersion();
}
