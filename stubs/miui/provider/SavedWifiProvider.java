/*
 * Stand-in for the device's saved-networks provider behind miui.provider.Wifi.CONTENT_URI: a
 * table (_id, ssid, bssid, marker) that a test fills and GeoFenceKeeper reads.
 */
package miui.provider;

import stubprovider.TableProvider;

public class SavedWifiProvider extends TableProvider {
    public SavedWifiProvider() {
        super("wifi", Wifi.SSID + " TEXT, " + Wifi.BSSID + " TEXT, " + Wifi.MARKER + " INTEGER");
    }
}
