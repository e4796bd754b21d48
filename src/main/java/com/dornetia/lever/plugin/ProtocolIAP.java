/*
 * IAP plugin contract: attach the activity first, then configure and pay, each reporting to an int
 * callback.
 */
package com.dornetia.lever.plugin;

import com.dornetia.LeverAppActivity;

public interface ProtocolIAP {

	public abstract void onAttachActivity(LeverAppActivity act);

	public abstract void configDeveloperInfo(String infoJson, int callback);
	public abstract void payForProduct(String productJson, int callback);
}
