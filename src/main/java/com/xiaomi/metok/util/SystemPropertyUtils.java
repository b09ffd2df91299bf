package com.xiaomi.metok.util;

import java.lang.reflect.Method;

public class SystemPropertyUtils {  
    
    /**
     * The class is hidden from the public SDK, so every call goes through reflection.
     */
    private static Class getSystemPropertiesClass() throws ClassNotFoundException{
        return Class.forName("android.os.SystemProperties");
    }
    
    /**
     * Returns "" rather than def when the reflective call fails. def only applies when the call
     * succeeds and the property is unset.
     */
    public static String get(String key, String def) {
        String value = "";
        try {
            Class[]argsClass = { String.class, String.class };  
            Class ownerClass=getSystemPropertiesClass();            
            Method getMethod = ownerClass.getMethod("get", argsClass);
            Object[]args = {key, def};
            Object invokeValue = getMethod.invoke(null, args);
            value = (String) invokeValue;
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return value;
    }
  
    /**
     * Returns def when the reflective call fails, so a failure looks the same as an unset
     * property. def is boxed for invoke and the result is unboxed.
     */
    public static boolean getBoolean(String key, boolean def) {
        boolean value = def;
        try {
            Class[]argsClass = { String.class, boolean.class };  
            Class ownerClass=getSystemPropertiesClass();
            Method getBooleanMethod = ownerClass.getMethod("getBoolean", argsClass);
            Object[]args = {key, def};
            Object invokeValue = getBooleanMethod.invoke(null, args);
            value = (Boolean) (invokeValue);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return value;
    }   
}
