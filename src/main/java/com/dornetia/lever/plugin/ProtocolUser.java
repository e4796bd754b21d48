/*
 * Login plugin contract: attach the activity first; login, configDeveloperInfo and logout each
 * take a JSON string and an int callback.
 */
package com.dornetia.lever.plugin;

import com.dornetia.LeverAppActivity;

public interface ProtocolUser {
	public abstract void onAttachActivity(LeverAppActivity act);
	
	public abstract void login(String infoJson, int callback);
	public abstract void configDeveloperInfo(String infoJson, int callback);
	public abstract void logout(String infoJson, int callback);
}
