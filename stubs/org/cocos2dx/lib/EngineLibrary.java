/*
 * Stand-in for the game engine's native library (the engine is a host, not rebuilt here). Each
 * native method of com.dornetia.lever's classes is routed here by Robolectric (the shadows named in
 * robolectric.properties) and records what it was sent, as "Class.method(arguments)".
 */
package org.cocos2dx.lib;

import com.dornetia.lever.AppConfig;
import com.dornetia.lever.Application;
import com.dornetia.lever.LeverNotification;
import com.dornetia.lever.Media;
import com.dornetia.lever.Network;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class EngineLibrary {
	/** Every native call, in order. */
	public static final List<String> sent = new CopyOnWriteArrayList<String>();
	private static final Map<String, String> config = new ConcurrentHashMap<String, String>();

	private static void record(String method, Object... args) {
		StringBuilder call = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i == 0 ? "" : ", ").append(args[i]);
		}
		sent.add(call.append(')').toString());
	}

	/**
	 * The folder is not created here, and the path relies on Cocos2dxActivity.onCreate having set
	 * the context first.
	 */
	private static String cacheFolder(String name) {
		return new File(Cocos2dxActivity.getContext().getFilesDir(), name).getPath();
	}

	@Implements(value = AppConfig.class, isInAndroidSdk = false)
	public static class AppConfigNative {
		/**
		 * This reload only records the path and reads nothing, so get answers solely from values
		 * passed to set during this run.
		 */
		@Implementation
		public static void reload(String configPath) {
			record("AppConfig.reload", configPath);
		}

		@Implementation
		public static void set(String key, String value) {
			record("AppConfig.set", key, value);
			config.put(key, value);
		}

		@Implementation
		public static String get(String key, String defaultVal) {
			return config.getOrDefault(key, defaultVal);
		}
	}

	@Implements(value = Application.class, isInAndroidSdk = false)
	public static class ApplicationNative {
		@Implementation
		public static void onLowMemory(String value) {
			record("Application.onLowMemory", value);
		}

		@Implementation
		public static void storageSet(String key, String value) {
			record("Application.storageSet", key, value);
		}

		@Implementation
		public static void sessionSet(String key, String value) {
			record("Application.sessionSet", key, value);
		}

		@Implementation
		public static void setAppChannel(String value) {
			record("Application.setAppChannel", value);
		}

		@Implementation
		public static void setPluginType(String type) {
			record("Application.setPluginType", type);
		}

		@Implementation
		public static void setPaymentChannel(String value) {
			record("Application.setPaymentChannel", value);
		}
	}

	@Implements(value = LeverNotification.class, isInAndroidSdk = false)
	public static class LeverNotificationNative {
		@Implementation
		public static void onNotification(String key) {
			record("LeverNotification.onNotification", key);
		}
	}

	@Implements(value = Network.class, isInAndroidSdk = false)
	public static class NetworkNative {
		@Implementation
		public static void nativeStatusChanged(int type) {
			record("Network.nativeStatusChanged", type);
		}
	}

	@Implements(value = Media.class, isInAndroidSdk = false)
	public static class MediaNative {
		@Implementation
		public static void _updateSoundMeter(float db) {
			record("Media._updateSoundMeter", db);
		}

		@Implementation
		public static void _onPhoto(String photo, String thumbnail) {
			record("Media._onPhoto", photo, thumbnail);
		}

		@Implementation
		public static void _onSound(String sndFile, float d) {
			record("Media._onSound", sndFile, d);
		}

		@Implementation
		public static String _photoCachePath() {
			return cacheFolder("photo");
		}

		@Implementation
		public static String _soundCachePath() {
			return cacheFolder("sound");
		}
	}
}
