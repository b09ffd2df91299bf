/*
 * Implements the GeoFencingStub methods by forwarding them to the service's fence manager, gated
 * on MetokConfig's geofencing switch, which is read again on every call. With the switch off, the
 * add and remove calls do nothing, getTag and getFenceIds return null, and getVersion returns -1
 * instead of DeviceUtils' version code.
 */
package com.xiaomi.metok;

import android.app.PendingIntent;

import com.xiaomi.metok.geofence.GeoFencingStub;
import com.xiaomi.metok.util.DeviceUtils;

import java.util.List;

class GeoFenceBinder extends GeoFencingStub
{
  /**
   * Service whose mFenceManager receives every forwarded call and which records the tag and intent
   * of new fences.
   */
  final GeoFencingService mService;

  GeoFenceBinder(GeoFencingService service)
  {
    this.mService = service;
  }

  @Override
  public void addGeoFence(double latitude, double longitude, float radius, long timeout, PendingIntent intent, String tag, String geoType) {
    if (MetokConfig.getInstance().isGeofencingEnabled()) {
      // A negative timeout becomes Long.MAX_VALUE, so -1 is stored as the largest end time; zero
      // or any positive value passes through unchanged.
      long endTime = Long.MAX_VALUE;
      if (timeout >= 0L) {
        endTime = timeout;
      }
      // The tag and the intent are handed to the service before the fence itself is added.
      this.mService.updateTag(tag);
      this.mService.trackIntent(intent);
      this.mService.mFenceManager.addGeoFence(latitude, longitude, radius, endTime, intent, tag, geoType);
    }
  }

  @Override
  public void removeGeoFenceByIntent(PendingIntent intent)
  {
    if (MetokConfig.getInstance().isGeofencingEnabled())
      this.mService.mFenceManager.removeGeoFenceByIntent(intent);
  }

  @Override
  public void removeGeoFences(List fenceIDs, String geoType) {
    if (MetokConfig.getInstance().isGeofencingEnabled())
      this.mService.mFenceManager.removeGeoFences(fenceIDs, geoType);
  }

  @Override
  public void removeAllFences(String geoType)
  {
    if (MetokConfig.getInstance().isGeofencingEnabled())
      this.mService.mFenceManager.removeAllFences(geoType);
  }

  @Override
  public String getTag()
  {
    return MetokConfig.getInstance().isGeofencingEnabled() ? this.mService.mFenceManager.getTag() : null;
  }

  @Override
  public List getFenceIds(String geoType)
  {
    return MetokConfig.getInstance().isGeofencingEnabled() ? this.mService.mFenceManager.getFenceIds(geoType) : null;
  }

  @Override
  public int getVersion()
  {
    return MetokConfig.getInstance().isGeofencingEnabled() ? DeviceUtils.getVersionCode() : -1;
  }
}
