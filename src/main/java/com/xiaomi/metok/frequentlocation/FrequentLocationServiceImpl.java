/*
 * Implements the binder call that serves cached or fresh frequent locations. Under
 * FrequentLocationService.mLock it compares the age of the saved response with the configured
 * lifetime. An expired cache is wiped and refetched, and an unexpired but empty one is fetched.
 * Otherwise the stored response is filtered and returned at once.
 */
package com.xiaomi.metok.frequentlocation;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

class FrequentLocationServiceImpl extends FrequentLocationServiceStub {
    final FrequentLocationService service;

    FrequentLocationServiceImpl(FrequentLocationService service) {
        this.service = service;
    }

    @Override
    public void requestAddress(String frequentTypes, IFrequentLocationServiceCompleted callback) {
        synchronized (FrequentLocationService.mLock) {
            long now = System.currentTimeMillis();
            // getFlcTime is treated as days; for example, 7 gives 7 × 86,400,000 = 604,800,000 ms.
            long cacheTime = MetokConfig.getInstance().getFlcTime() * 24 * 3600 * 1000L;
            // With no saved time the age equals the full epoch time, so a first request fetches
            // from the server.
            if (now - this.service.getLastUpdateTime() >= cacheTime) {
                SharedPreferences.Editor editor = this.service.preferences.edit();
                editor.clear();
                editor.commit();
                Logger.logDebug("clear....cache");
                this.service.fetchFromServer(frequentTypes, callback);
            } else {
                this.service.cachedResponse = this.service.getCachedResult();
                if (TextUtils.isEmpty(this.service.cachedResponse)) {
                    this.service.fetchFromServer(frequentTypes, callback);
                } else {
                    this.service.notifyCallback(frequentTypes, callback);
                    Logger.logDebug("getMetokAddressInfo.....FromCache");
                }
            }
        }
    }
}
