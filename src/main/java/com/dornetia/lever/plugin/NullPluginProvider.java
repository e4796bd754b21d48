/*
 * Provider with no user or IAP plugin: every lifecycle hook is empty, getUser and getIAP return
 * null, and the name is "native". Because both getters return null, onCreate attaches nothing, and
 * PluginHelper's invoke methods return "".
 */
package com.dornetia.lever.plugin;

import android.content.Intent;

import com.dornetia.LeverAppActivity;

public class NullPluginProvider implements PluginProvider {

	@Override
	public void onCreate(LeverAppActivity act) {
		// Only non-null plugins are attached, so this runs with no plugins present.
		if (getUser() != null) {
			getUser().onAttachActivity(act);
		}
		
		if (getIAP() != null) {
			getIAP().onAttachActivity(act);
		}
	}

	@Override
	public void onDestroy(LeverAppActivity act) {
	}

	@Override
	public void onPause(LeverAppActivity act) {
	}

	@Override
	public void onResume(LeverAppActivity act) {
	}

	@Override
	public void onActivityResult(LeverAppActivity act, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onNewIntent(LeverAppActivity act, Intent intent) {
	}

	@Override
	public void onStop(LeverAppActivity act) {
	}

	@Override
	public void onRestart(LeverAppActivity act) {
	}

	@Override
	public ProtocolUser getUser() {
		return null;
	}

	@Override
	public ProtocolIAP getIAP() {
		return null;
	}

	@Override
	public String getName() {
		return "native";
	}
}
