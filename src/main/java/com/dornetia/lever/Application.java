/*
 * Static native entry points that pass memory warnings, stored and session values, and channel or
 * plugin settings to native code, plus two getters that return the app version and id from
 * DeviceInfoSync.
 */
package com.dornetia.lever;

import com.dornetia.androiddeviceinfolib.DeviceInfoSync;

public class Application {
	static public native void onLowMemory(String value);
    static public native void storageSet(String key,String value);
    static public native void sessionSet(String key,String value);
    static public native void setAppChannel(String value);
    static public native void setPluginType(String type);
    static public native void setPaymentChannel(String value);

	
	static public String getBundleVersion(){
		return DeviceInfoSync.getAppVer();
	}
	static public String getBundleId(){
		return DeviceInfoSync.getAppId();
	}

}
