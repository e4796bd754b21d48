package com.dornetia.lever.plugin;

public class PluginUser {
	private static ProtocolUser instance;

	/**
	 * Loads com.dornetia.plugin.User plus name by reflection; clears instance and returns false on
	 * failure.
	 */
	public static boolean loadPlugin(String name) {
		String className = "com.dornetia.plugin.User" + name;
		try {
			instance = (ProtocolUser) Class.forName(className).newInstance();
			return true;
		} catch(Exception e) {
			instance = null;
			e.printStackTrace();
		}

		return false;
	}
}
