/*
 * Stand-in for the device's build-flavour flags (miui.os.Build). Callers read them as plain static
 * booleans (MetokApplication, FrequentLocationService, LocationProviderUtils, and the device-info
 * helper). They are all false here, as on an ordinary retail build; they are not final, so a test
 * may set one to follow the other branch.
 */
package miui.os;

public class Build {
    public static boolean IS_CTS_BUILD = false;
    public static boolean IS_CTA_BUILD = false;
    public static boolean IS_INTERNATIONAL_BUILD = false;
    // Read by util.DeviceUtils.getBuildChannel().
    public static boolean IS_ALPHA_BUILD = false;
    public static boolean IS_DEVELOPMENT_VERSION = false;
    public static boolean IS_STABLE_VERSION = false;

    private Build() {
    }
}
