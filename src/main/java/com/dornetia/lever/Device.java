package com.dornetia.lever;

import com.dornetia.androiddeviceinfolib.DeviceInfoSync;

import java.util.Locale;

import org.json.JSONObject;

public class Device {
	
	public static String getUDID(){
		String result = DeviceInfoSync.getUUID();
		return result;
		
	}
	public static String  getSystemVersion(){
		String result = DeviceInfoSync.getSystemVersion();
		return result;
	}
	public static String getDeviceInfo() throws Exception {
		 JSONObject jObj = DeviceInfoSync.buildJson();
		return jObj.toString();
	}
	/**
	 * Returns the language of the default locale. For example, en_US gives "en".
	 */
	public static String getSystemLanguage(){
		Locale locale = Locale.getDefault();
		String result = locale.getLanguage();
		return result;
	}

}
