package com.xiaomi.metok;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class WifiLevelComparatorAlt implements Comparator {
    final WifiMonitor monitor;

    WifiLevelComparatorAlt(WifiMonitor wifiMonitor) {
        this.monitor = wifiMonitor;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByLevel((ScanResult) obj, (ScanResult) obj2);
    }

    public int compareByLevel(ScanResult scanResult, ScanResult scanResult2) {
        // Same descending order as WifiLevelComparator; handleWifiScanDone uses this one.
        return scanResult2.level - scanResult.level;
    }
}
