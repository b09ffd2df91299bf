/*
 * Chooses which package supplies network location. On non-international builds it queries the
 * services that answer the network location provider intent and returns the first of two preferred
 * package names it finds installed. Otherwise, and on international builds without any query, it
 * returns the fixed fallback package. A boolean helper compares that choice with the second
 * candidate.
 */
package com.xiaomi.metok.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import miui.os.Build;

public class LocationProviderUtils {
    public static boolean isAmapLocationUsed(Context context) {
        return "com.amap.android.location".equals(getLocationPackage(context));
    }

    private static boolean isLocationPackageAvailable(Context context, String packageName) {
        List<ResolveInfo> providers = context.getPackageManager().queryIntentServices(
                new Intent("com.android.location.service.NetworkLocationProvider"), 128);
        // A null or empty query result counts as no match for the package.
        if (!(providers == null || providers.isEmpty())) {
            for (ResolveInfo info : providers) {
                if (TextUtils.equals(info.serviceInfo.packageName, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getLocationPackage(Context context) {
        if (!Build.IS_INTERNATIONAL_BUILD) {
            if (isLocationPackageAvailable(context, "com.baidu.map.location")) {
                return "com.baidu.map.location";
            }
            if (isLocationPackageAvailable(context, "com.amap.android.location")) {
                return "com.amap.android.location";
            }
        }
        return "com.google.android.gms";
    }
}
