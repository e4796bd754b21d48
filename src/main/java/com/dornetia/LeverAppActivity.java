/*
 * Hosts the Cocos2d-x game as the Android activity and ties it to a plugin provider, the
 * notification center and the Lua bridge. onCreate records the static instance, and every static
 * helper here reaches the activity through getInstance, so none of them may run before the first
 * onCreate. The create, resume, pause, stop, restart, destroy, new-intent and activity-result
 * callbacks each forward to the plugin provider, and several also post an app-state notification.
 * Other code reaches the activity through the static postOnUI and postOnGL helpers and sends
 * results to Lua through luaCall, which always runs on the GL thread. postOnUI can also park one
 * ResultCallback, which the next onActivityResult runs and then clears.
 */
package com.dornetia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import com.dornetia.lever.AppConfig;
import com.dornetia.lever.Application;
import com.dornetia.lever.LeverGLSurfaceView;
import com.dornetia.lever.LeverNotification;
import com.dornetia.lever.R;
import com.dornetia.lever.plugin.NullPluginProvider;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.lever.plugin.PluginProvider;
import com.dornetia.util.NotificationCenter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LeverAppActivity extends Cocos2dxActivity implements
		LeverGLSurfaceView.KeyboardListener {
	/**
	 * Set in onCreate from getPluginProvider unless a provider is already assigned; every
	 * lifecycle override dereferences it, so it must be non-null once onCreate has run.
	 */
	protected PluginProvider plugin;
	/**
	 * Holds at most one pending callback: postOnUI with a callback replaces it, and
	 * onActivityResult runs it once and clears it.
	 */
	protected ResultCallback resultCallback;
	/**
	 * Replaced by a fresh lock on each onResume and released in onPause only if it is still held.
	 */
	protected PowerManager.WakeLock wakeLock;
	private String lowMemorySignal;

	/**
	 * Most recently created activity; null until the first onCreate, and read by the static
	 * helpers below and by DeviceInfoSync.
	 */
	protected static LeverAppActivity instance;

	final static public String PLUGIN_INIT_COMPLETE = "__G__PLUGIN_INIT_COMPLETE";
	/**
	 * Plugin type labels for Application.setPluginType; onCreate uses only the native label, when
	 * it creates the default provider.
	 */
	protected final static String PLUGIN_TYPE_PROVIDER = "provider.android";
	protected final static String PLUGIN_TYPE_ANYSDK = "anysdk";
	protected final static String PLUGIN_TYPE_NONE = "native";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set before the plugin setup, so getInstance already returns this activity during
		// plugin.onCreate and the launch notification.
		instance = this;

		// A provider that is already assigned is kept as it is; otherwise the default provider is
		// created, the plugin type is set to native and the provider is registered with
		// PluginHelper.
		if (plugin == null) {
			Application.setPluginType(PLUGIN_TYPE_NONE);
			plugin = getPluginProvider();
			PluginHelper.setPluginProvider(plugin);
		}
		plugin.onCreate(this);
		NotificationCenter.getInstance().postNotification(NotificationCenter.APP_FINISH_LAUNCHING, this);

		// 检查启动时携带的本地推送信息
		Intent intent = getIntent();
		String type = intent.getStringExtra(LeverNotification.TYPE);
		// Only launches that carry the local-notification type are replayed: the intent extras are
		// repacked as JSON and passed to LeverNotification.onNotification.
		if (LeverNotification.TYPE_LOCAL.equals(type)) {
			// The interval extra must name a LocalNotificationInterval constant exactly; the JSON
			// stores its ordinal, e.g. 2 for the third constant.
			int interval = LeverNotification.LocalNotificationInterval.valueOf(intent.getStringExtra(LeverNotification.INTERVAL)).ordinal();
			JSONObject obj = new JSONObject();
			try {
				obj.put(LeverNotification.KEY, intent.getStringExtra(LeverNotification.KEY));
				obj.put(LeverNotification.START_TIME, intent.getStringExtra(LeverNotification.START_TIME));
				obj.put(LeverNotification.MSG, intent.getStringExtra(LeverNotification.MSG));
				obj.put("local", "local");
				obj.put(LeverNotification.INTERVAL, interval);
				LeverNotification.onNotification(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs on every create, whether or not the launch came from a notification.
		LeverNotification.startAlarms(this);
	}

	@Override
	protected void onLoadNativeLibraries() {
		try {
			// A load failure is printed and not rethrown, so the config reload below still runs.
			System.loadLibrary(getLibraryName()); // Load the library
		} catch (final Exception e) {
			e.printStackTrace();
		}

		AppConfig.reload(getCfgXml());

	}

	/**
	 * Builds the config path from the env metadata entry: an env of qa gives cfg/qa/cfg.xml, while
	 * a missing or empty entry or a failed package lookup keeps cfg/native/cfg.xml.
	 */
	protected String getCfgXml() {
		String default_config = "cfg/native/cfg.xml";
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			String env = metaData.getString("novo.cfg.env");
			if (env != null && !env.isEmpty()) {
				default_config = String.format("cfg/%s/cfg.xml", env);
			}
		} catch (final PackageManager.NameNotFoundException exp) {
			exp.printStackTrace();
		}
		return default_config;
	}

	/**
	 * Reads the native library name from the android.app.lib_name metadata and returns null if the
	 * package lookup fails.
	 */
	protected String getLibraryName() {
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			return metaData.getString("android.app.lib_name");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Platform label that DeviceInfoSync reports under pfm; a subclass can override it.
	 */
	public String getDevicePfm() {
		return "android_gcm";
	}

	public static LeverAppActivity getInstance() {
		return instance;
	}

	/**
	 * Default provider used by onCreate when no provider is assigned; a subclass can override it
	 * to supply another.
	 */
	protected PluginProvider getPluginProvider() {
		return new NullPluginProvider();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The plugin sees every result first; the parked callback then runs once, and the field is
		// cleared whether or not a callback was set.
		plugin.onActivityResult(this, requestCode, resultCode, data);
		if (this.resultCallback != null) {
			this.resultCallback.onActivityResult(this, requestCode, resultCode,
					data);
		}
		this.resultCallback = null;
	}

	/**
	 * Queues the task on the UI thread with the activity captured at posting time; onCreate must
	 * have run first.
	 */
	public static void postOnUI(final ActivityAwareRunnable runnable) {
		final LeverAppActivity client = LeverAppActivity.getInstance();
		client.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runnable.run(client);
			}
		});
	}

	public static void postOnUI(final ActivityAwareRunnable runnable,
			ResultCallback callback) {
		final LeverAppActivity client = LeverAppActivity.getInstance();
		// Stored before the task is queued, so the next onActivityResult, such as one for an
		// activity the task starts, goes to this callback.
		client.resultCallback = callback;
		LeverAppActivity.postOnUI(runnable);
	}

	/**
	 * Same as postOnUI, but the task runs on the engine's GL thread.
	 */
	public static void postOnGL(final ActivityAwareRunnable runnable) {
		final LeverAppActivity client = LeverAppActivity.getInstance();
		client.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				runnable.run(client);
			}
		});
	}

	public static void luaCall(final int callback,
			final String argument) {
		// Treats the Lua function as one-shot, so its handle is released after the call.
		luaCall(callback, argument, true);
	}

	public static void luaCall(final int callback,
			final String argument, final boolean isOneTimeCallback) {
		LeverAppActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// A handle of 0 means there is no Lua function and nothing is called; with
				// isOneTimeCallback the handle is released after this call, so it must not be
				// passed again.
				if (callback != 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,
							argument);
					if (isOneTimeCallback) {
						Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
					}
				}
			}
		});
	}

	/**
	 * Calls a global Lua function by name on the GL thread; nothing is released afterwards.
	 */
	public static void luaCall(final String callback,
			final String argument) {
		LeverAppActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(callback,
						argument);
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("com.dornetia.novo", "Low memory");
		// Passes the signal name, which falls back to the default name while lowMemorySignal is
		// null.
		Application.onLowMemory(getLowMemorySignal());
	}

	protected String getLowMemorySignal() {
		return lowMemorySignal == null ? "__G__LEVER_LOWMEMORY__" : lowMemorySignal;
	}

	@Override
	protected void onResume() {
		// Keeps the screen on and takes a new dim wake lock tagged with the class name before the
		// engine resumes; onPause undoes both.
		setKeepScreenOn(true);
		plugin.onResume(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				this.getClass().getCanonicalName());
		wakeLock.acquire();
		NotificationCenter.getInstance().postNotification(NotificationCenter.APP_BECAME_ACTIVE, this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		plugin.onPause(this);
		setKeepScreenOn(false);
		// The lock is released only when held, so a pause without a matching resume leaves it
		// alone.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		NotificationCenter.getInstance().postNotification(NotificationCenter.APP_ENTER_BACKGROUND, this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Observers get the terminate notification before the plugin is destroyed.
		NotificationCenter.getInstance().postNotification(NotificationCenter.APP_WILL_TERMINATE, this);
		plugin.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		plugin.onNewIntent(this, intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		plugin.onStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		plugin.onRestart(this);
	}

	@Override
	protected Cocos2dxGLSurfaceView createGlSurface() {
		// Uses the subclassed surface so that keyboard events reach this activity as its
		// KeyboardListener.
		LeverGLSurfaceView ret = new LeverGLSurfaceView(this);
		ret.setKeyListener(this);
		return ret;
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		// The back key goes to onBackKeyPressed, and a false return lets the default handling run.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			if (this.onBackKeyPressed())
				return true;
			else
				return super.onKeyDown(pKeyCode, pKeyEvent);
		} else {
			return super.onKeyDown(pKeyCode, pKeyEvent);
		}
	}

	/**
	 * By default shows an exit confirmation and always returns true, so the back key never reaches
	 * the superclass unless a subclass overrides this.
	 */
	protected boolean onBackKeyPressed() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(R.string.exit_game_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// OK finishes the activity and then ends the whole process with
						// System.exit(0); cancel only closes the dialog.
						LeverAppActivity.this.finish();
						System.exit(0);
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
		return true;
	}
}
