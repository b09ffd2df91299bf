/*
 * Stand-in for the device SDK's Application base class (miui.external.b), which MetokApplication
 * extends. The callers only reach Application's own onCreate() and onTrimMemory(int) through
 * super, so this is a plain android.app.Application.
 */
package miui.external;

import android.app.Application;

public class b extends Application {
}
