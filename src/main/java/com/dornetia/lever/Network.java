/*
 * Reports the device's connection type to native code as one of three integer constants, read from
 * ConnectivityManager through the current LeverAppActivity. startStatusTracking registers a
 * NetworkStatusReceiver for connectivity broadcasts. Each broadcast calls onStatusChanged, which
 * recomputes the type and passes it to nativeStatusChanged. stopStatusTracking unregisters that
 * receiver, so it needs an earlier start.
 */
package com.dornetia.lever;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dornetia.LeverAppActivity;

public class Network {
	public static final int kNetworkTypeNone = 0;

	public static final int kNetworkTypeWWAN = 1;

	public static final int kNetworkTypeWiFi = 2;

	public static int DEFAULT_TIMEOUT = 2000;
	
	
	/**
	 * Holds the receiver registered by the latest startStatusTracking call.
	 */
	private static NetworkStatusReceiver receiver;


	public static native void nativeStatusChanged(int type);
	
	/**
	 * Mobile is checked first, so if both are connected this reports WWAN.
	 */
	public static int getNetworkType() {
		int type = kNetworkTypeNone;
		LeverAppActivity activity = LeverAppActivity.getInstance();
        ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && NetworkInfo.State.CONNECTED.equals(mobile.getState())) {
        	type = kNetworkTypeWWAN;
        }else{
        	NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	if ( wifi != null && NetworkInfo.State.CONNECTED.equals(wifi.getState())){
        		type = kNetworkTypeWiFi;
        	}
        }
		return type;
	}

	/**
	 * Never contacts hostName: any connected mobile or Wi-Fi network counts as reachable.
	 */
	public static boolean isHostNameReachable(String hostName) {
		int type = getNetworkType();
		if(type != kNetworkTypeNone){
			return true;
		}
		return false;
	}

	public static void startStatusTracking() {
		// The earlier receiver is unregistered first so repeated starts don't deliver duplicate
		// updates; a failure there is ignored.
		if(receiver != null){
			try{
				LeverAppActivity.getInstance().unregisterReceiver(receiver);
			}catch(Exception e){}
		}
		receiver = new NetworkStatusReceiver();
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		LeverAppActivity.getInstance().registerReceiver(receiver, intentFilter);
	}

	public static void stopStatusTracking() {
		Activity activity = LeverAppActivity.getInstance();
		activity.unregisterReceiver(receiver);
	}
	
	public static void onStatusChanged(){
		nativeStatusChanged(getNetworkType());
	}
}
