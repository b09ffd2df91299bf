/*
 * Brings five service features in line with MetokConfig each time it runs. For each feature it
 * reads the flag afresh and calls the start method if the feature is enabled, and the stop method
 * otherwise. Every feature therefore gets a start or a stop call on every run, whether or not its
 * flag changed.
 */
package com.xiaomi.metok;

class ServiceStateRunnable implements Runnable {
    final MetokClService service;

    ServiceStateRunnable(MetokClService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (MetokConfig.getInstance().isLocationOrDiscoverEnabled()) {
            service.startLocationOrDiscover();
        } else {
            service.stopLocationOrDiscover();
        }

        if (MetokConfig.getInstance().isLocationFeatureEnabled()) {
            service.startLocationFeature();
        } else {
            service.stopLocationFeature();
        }

        if (MetokConfig.getInstance().isGeofencingEnabled()) {
            service.startGeofencing();
        } else {
            service.stopGeofencing();
        }

        if (MetokConfig.getInstance().isUsageEnabled()) {
            service.startUsage();
        } else {
            service.stopUsage();
        }

        if (MetokConfig.getInstance().isDiscoverDeviceEnabled()) {
            service.startDiscoverDevice();
        } else {
            service.stopDiscoverDevice();
        }
    }
}
