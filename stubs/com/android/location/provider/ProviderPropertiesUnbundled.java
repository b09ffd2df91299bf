/*
 * Stand-in for the platform's unbundled location-provider library class
 * com.android.location.provider.ProviderPropertiesUnbundled: create(...) builds Android's
 * android.location.provider.ProviderProperties from the provider's requirements, power and
 * accuracy (NetworkLocationProvider passes Criteria.POWER_LOW and Criteria.ACCURACY_COARSE, which
 * share their values with ProviderProperties' POWER_USAGE_LOW and ACCURACY_COARSE).
 */
package com.android.location.provider;

import android.location.provider.ProviderProperties;

public final class ProviderPropertiesUnbundled {
    private final ProviderProperties mProperties;

    public static ProviderPropertiesUnbundled create(boolean requiresNetwork,
            boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        return new ProviderPropertiesUnbundled(new ProviderProperties.Builder()
                .setHasNetworkRequirement(requiresNetwork)
                .setHasSatelliteRequirement(requiresSatellite)
                .setHasCellRequirement(requiresCell)
                .setHasMonetaryCost(hasMonetaryCost)
                .setHasAltitudeSupport(supportsAltitude)
                .setHasSpeedSupport(supportsSpeed)
                .setHasBearingSupport(supportsBearing)
                .setPowerUsage(powerRequirement)
                .setAccuracy(accuracy)
                .build());
    }

    private ProviderPropertiesUnbundled(ProviderProperties properties) {
        mProperties = properties;
    }

    public ProviderProperties getProviderProperties() {
        return mProperties;
    }

    @Override
    public String toString() {
        return mProperties.toString();
    }
}
