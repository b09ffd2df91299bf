/*
 * Reads Android system properties by reflection on android.os.SystemProperties, a class the public
 * SDK does not expose. Each call repeats the class and method lookup. On a reflection failure, get
 * returns "" and getBoolean returns defaultValue.
 */
package com.xiaomi.metok.crypto;

import java.lang.reflect.Method;

public class SystemProps {
	private static Class getSystemPropertiesClass() throws ClassNotFoundException {
		return Class.forName("android.os.SystemProperties"); 
	}
	
	public static String get(String key, String defaultValue) {
		String value = "";  
		try {  
	        @SuppressWarnings("rawtypes")
			Class[] paramTypes =new Class[2];
	        paramTypes[0] = String.class;  
	        paramTypes[1] = String.class;  
	        Method get_method = getSystemPropertiesClass().getMethod("get", paramTypes);  
	        value = (String) get_method.invoke(null, key, defaultValue);  
	    } catch (Exception e) {  
	    	e.printStackTrace();  
	    }  
	    return value;  
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		boolean value = defaultValue;  
		try {  
	        @SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];  
	        paramTypes[0] = String.class;  
	        // Looking up with the primitive boolean.class matches the signature getBoolean(String,
	        // boolean). The default is autoboxed for invoke and the Boolean result is unboxed.
	        paramTypes[1] = boolean.class;  
	        Method get_method = getSystemPropertiesClass().getMethod("getBoolean", paramTypes);  
	        value = (Boolean) get_method.invoke(null, key, defaultValue);  
	    } catch (Exception e) {  
	    	e.printStackTrace();  
	    }  
	    return value;  
	}
}
