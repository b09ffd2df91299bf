/*
 * Holds one geofence request: a circle given by centre coordinates and radius, the requesting
 * package, a PendingIntent, a timestamp and a source label. The fence id starts null and is filled
 * in later, as GeoFenceUpdater.addUserFence does after storing the fence; status starts as
 * "Unknown".
 */
package com.xiaomi.metok.geofence;

import android.app.PendingIntent;

public class GeoFenceRequest {

    public final double latitude;
    public final double longitude;
    public float mRadius;
    public String mPackageName;
    public final PendingIntent mIntent;
    public long mTimestamp;
    public String mStatus;
    public String mFenceId;
    public String mSource;

    public GeoFenceRequest(double latitude, double longitude, float radius,
            long timestamp, PendingIntent intent, String packageName, String source) {
        this.latitude = latitude;
        this.longitude = longitude;
        mRadius = radius;
        mTimestamp = timestamp;
        mIntent = intent;
        mPackageName = packageName;
        mFenceId = null;
        mStatus = "Unknown";
        // A null source becomes an empty string, so getSource never returns null.
        mSource = source == null ? "" : source;
    }

    public void setFenceId(String fenceId) {
        mFenceId = fenceId;
    }

    public String getFenceId() {
        return mFenceId;
    }
    public String getSource() {
        return mSource;
    }

    /**
     * For example, a request at 1.5, 2.0 with radius 100 gives "lat:1.5, lon:2.0, r:100.0".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();

        sb.append("lat:")
            .append(String.valueOf(latitude))
            .append(", lon:")
            .append(String.valueOf(longitude))
            .append(", r:")
            .append(String.valueOf(mRadius));

        return sb.toString();
    }
}
