/*
 * Native hooks that reload configuration from a path and set or read string values.
 */
package com.dornetia.lever;

public class AppConfig {

    static public native void reload(String configPath);
	
	static public native void set(String key,String value);
	static public native String get(String key,String defaultVal);
}
