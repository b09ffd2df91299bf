/*
 * Stand-in for the device's saved-networks contract (miui.provider.Wifi). GeoFenceKeeper reads
 * the four static fields by reflection and queries CONTENT_URI ordered by MARKER. The rows are
 * served by SavedWifiProvider under AUTHORITY.
 */
package miui.provider;

import android.net.Uri;

public final class Wifi {
    public static final String AUTHORITY = "miui.provider.wifi";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/wifi");
    public static final String SSID = "ssid";
    public static final String BSSID = "bssid";
    public static final String MARKER = "marker";

    private Wifi() {
    }
}
