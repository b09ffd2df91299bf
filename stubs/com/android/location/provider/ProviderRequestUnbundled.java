/*
 * Stand-in for the platform's unbundled location-provider library class
 * com.android.location.provider.ProviderRequestUnbundled: a view of Android's
 * android.location.provider.ProviderRequest. The engine reads getReportLocation() (is the request
 * active) and getInterval() (ms), and prints it in its dump. A test or host builds one from
 * new ProviderRequest.Builder().setIntervalMillis(ms).build(), or ProviderRequest.EMPTY_REQUEST
 * for "stop reporting".
 */
package com.android.location.provider;

import android.location.provider.ProviderRequest;

public final class ProviderRequestUnbundled {
    private final ProviderRequest mRequest;

    public ProviderRequestUnbundled(ProviderRequest request) {
        mRequest = request;
    }

    public boolean getReportLocation() {
        return mRequest.isActive();
    }

    public long getInterval() {
        return mRequest.getIntervalMillis();
    }

    @Override
    public String toString() {
        return mRequest.toString();
    }
}
