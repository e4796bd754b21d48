package com.dornetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dornetia.wherewood.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.EngineLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as a device would and waits for the GL thread and the main looper. */
public final class TestHost {

	public static MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	public static ActivityController<MainActivity> launch(Intent intent) {
		EngineLibrary.sent.clear();
		Cocos2dxLuaJavaBridge.calls.clear();
		// Like a device without Google's advertising id service, which the Facebook SDK looks for.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// A device's last Wi-Fi scan gives a list, empty when nothing was found.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Returns once the GL thread has run everything posted to it so far. */
	public static void drainGL() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		LeverAppActivity.getInstance().runOnGLThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Runs the main looper, and then the GL thread, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			drainGL();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** What Lua received for the handle, or null. */
	public static String luaReceived(int handle) {
		for (String call : Cocos2dxLuaJavaBridge.calls) {
			if (call.startsWith(handle + ":")) {
				return call.substring(call.indexOf(':') + 1);
			}
		}
		return null;
	}
}
