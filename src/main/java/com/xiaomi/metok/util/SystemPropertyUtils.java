/*
 * Reads Android system properties by reflecting on the hidden SystemProperties class. The class
 * and method are resolved again on every call rather than cached.
 */
package com.xiaomi.metok.util;

import java.lang.reflect.Method;

public class SystemPropertyUtils {  
    
    private static Class getSystemPropertiesClass() throws ClassNotFoundException{
        return Class.forName("android.os.SystemProperties");
    }
    
    public static String get(String key, String def) {
        // This value is returned when reflection fails, so callers then get an empty string rather
        // than def.
        String value = "";
        try {
            Method getMethod = getSystemPropertiesClass().getMethod("get", String.class, String.class);
            value = (String) getMethod.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return value;
    }
  
    public static boolean getBoolean(String key, boolean def) {
        // The value stays def if the lookup or the call throws; for example, getBoolean("x",
        // false) then gives false.
        boolean value = def;
        try {
            Method getBooleanMethod = getSystemPropertiesClass().getMethod("getBoolean", String.class, boolean.class);
            value = (Boolean) getBooleanMethod.invoke(null, key, def);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return value;
    }   
}
