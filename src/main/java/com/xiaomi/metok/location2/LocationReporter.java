package com.xiaomi.metok.location2;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.util.CryptoUtils;

import org.json.JSONObject;

/**
 * Sends the engine's offline-cache figures to the "metok_lp_local" tracker, in the same
 * Base64-encoded "json" parameter LocationUsageManager uses. Nothing is sent while usage is
 * disabled.
 */
public class LocationReporter {

	/**
	 * localShare is the share of fixes served from the local cache, e.g. 0.75 for 3 local and 1
	 * server fix. lat and lon are the local fix, or -1 and -1 when the cache gave none.
	 */
	public static void setReportValues(float localShare, double lat, double lon) {
		Logger.logDebug("LP_CACHE: local share " + localShare + ", local fix " + lat + "," + lon);
		if (!MetokConfig.getInstance().isUsageEnabled()) {
			return;
		}
		try {
			Analytics analytics = Analytics.getInstance(MetokApplication.getInstance());
			Tracker tracker = analytics == null ? null : analytics.getTracker("metok_lp_local");
			if (tracker == null) {
				return;
			}
			JSONObject json = new JSONObject();
			json.put("percent", localShare);
			json.put("latitude", lat);
			json.put("longitude", lon);
			json.put("timestamp", System.currentTimeMillis());
			tracker.track(Actions.newCustomAction().addParam("json", CryptoUtils.encodeBase64(json.toString())));
		} catch (Exception e) {
			Logger.logDebugException("setReportValues e :", e);
		}
	}
}
