package org.cocos2dx.lua;

import android.os.Bundle;

import com.dornetia.LeverAppActivity;
import com.dornetia.lever.Application;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.util.ServiceLoader;
import com.dornetia.wherewood.GooglePluginProvider;

/**
 * The game's activity: installs the Google plugin provider before LeverAppActivity sets up, and
 * starts the services named in the application's meta-data so that they see app_did_finish_launching.
 */
public class AppActivity extends LeverAppActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		plugin = new GooglePluginProvider();
		PluginHelper.setPluginProvider(plugin);
		ServiceLoader.initServiceInstance(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * The engine learns the plugin type and channels once its library is loaded.
	 */
	@Override
	protected void onLoadNativeLibraries() {
		super.onLoadNativeLibraries();
		GooglePluginProvider provider = (GooglePluginProvider) plugin;
		Application.setPluginType(PLUGIN_TYPE_PROVIDER);
		Application.setAppChannel(provider.getAppChannel());
		Application.setPaymentChannel(provider.getPaymentChannel());
	}
}
