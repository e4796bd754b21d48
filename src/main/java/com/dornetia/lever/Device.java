package com.dornetia.lever;

import com.dornetia.androiddeviceinfolib.DeviceInfoSync;

import java.util.Locale;

public class Device {
	
	public static String getUDID(){
		return DeviceInfoSync.getUUID();
		
	}
	public static String  getSystemVersion(){
		return DeviceInfoSync.getSystemVersion();
	}
	public static String getDeviceInfo() throws Exception {
		return DeviceInfoSync.buildJson().toString();
	}
	/**
	 * Returns the language of the default locale. For example, en_US gives "en".
	 */
	public static String getSystemLanguage(){
		return Locale.getDefault().getLanguage();
	}

}
