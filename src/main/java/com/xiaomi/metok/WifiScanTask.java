package com.xiaomi.metok;

/**
 * Body of the scan_watcher thread: while the monitor is scanning, asks for a Wi-Fi scan and then
 * waits scanInterval milliseconds. The results arrive as SCAN_RESULTS_AVAILABLE broadcasts.
 */
class WifiScanTask implements Runnable {
    final WifiMonitor monitor;

    WifiScanTask(WifiMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (monitor.scanning) {
            Logger.logDebug("start wifi scan");
            monitor.wifiManager.startScan();
            monitor.lastScanTime = System.currentTimeMillis();
            try {
                Thread.sleep(monitor.scanInterval);
            } catch (InterruptedException e) {
                Logger.logDebugException("scan_watcher interrupted", e);
            }
        }
    }
}
