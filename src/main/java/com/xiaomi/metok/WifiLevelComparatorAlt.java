/*
 * Orders ScanResults by descending level, the same rule as the other level comparator. Equal
 * levels compare as 0, and Collections.sort keeps such results in their original order because it
 * is stable.
 */
package com.xiaomi.metok;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class WifiLevelComparatorAlt implements Comparator<ScanResult> {
    final WifiMonitor monitor;

    WifiLevelComparatorAlt(WifiMonitor wifiMonitor) {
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
