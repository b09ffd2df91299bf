/*
 * Sorts scan results strongest first: compare(-40 dBm, -70 dBm) returns -70 - (-40) = -30, which
 * places the -40 dBm result ahead.
 */
package com.xiaomi.metok;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class WifiLevelComparator implements Comparator<ScanResult> {
    final WifiMonitor monitor;

    WifiLevelComparator(WifiMonitor wifiMonitor) {
        this.monitor = wifiMonitor;
    }

    @Override
    public int compare(ScanResult scanResult, ScanResult scanResult2) {
        return compareByLevel(scanResult, scanResult2);
    }

    public int compareByLevel(ScanResult scanResult, ScanResult scanResult2) {
        return scanResult2.level - scanResult.level;
    }
}
