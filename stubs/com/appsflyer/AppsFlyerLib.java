/*
 * Stand-in for the AppsFlyer attribution library (not rebuilt here): it records the key and each
 * tracking call, and sends nothing.
 */
package com.appsflyer;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
	public static String appsFlyerKey;
	public static final List<Context> tracked = new CopyOnWriteArrayList<Context>();

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void sendTracking(Context context) {
		tracked.add(context);
	}
}
