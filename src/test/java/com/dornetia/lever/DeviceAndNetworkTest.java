/*
 * Checks the Device, Application and Network statics the engine reads, together with the JsonUtil,
 * PersistUtils and PluginHelper helpers. Each test runs against a launched MainActivity, with
 * Robolectric shadows standing in for permissions and connectivity.
 */
package com.dornetia.lever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dornetia.TestHost;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.utils.JsonUtil;
import com.dornetia.utils.PersistUtils;
import com.dornetia.wherewood.MainActivity;

import org.cocos2dx.lib.EngineLibrary;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndNetworkTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = TestHost.launch();
	}

	@Test
	public void deviceInfo() throws Exception {
		// Before storage permission is granted, the UDID is empty and the launch has asked for
		// WRITE_EXTERNAL_STORAGE. Once granted, it becomes 32 lowercase hex digits and stays the
		// same on later calls.
		assertEquals("", Device.getUDID());
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		String udid = Device.getUDID();
		assertTrue(udid.matches("[0-9a-f]{32}"));
		assertEquals(udid, Device.getUDID());

		// A value added through DeviceInfoSync shows up in getDeviceInfo alongside the built-in
		// keys.
		new com.dornetia.androiddeviceinfolib.DeviceInfoSync().addMap("extra", "kept");
		JSONObject info = new JSONObject(Device.getDeviceInfo());
		assertEquals("android_gcm", info.getString("pfm"));
		assertEquals("com.dornetia.wherewood", info.getString("boundleId"));
		assertEquals("1.0", info.getString("appVer"));
		assertEquals(udid, info.getString("oUdid"));
		assertEquals("kept", info.getString("extra"));
		// Screen resolution is written as width*height, with digits on both sides.
		assertTrue(info.getString("dResln").matches("\\d+\\*\\d+"));
		assertEquals("en", Device.getSystemLanguage());
		assertEquals(android.os.Build.VERSION.RELEASE, Device.getSystemVersion());
		assertEquals("1.0", Application.getBundleVersion());
		assertEquals("com.dornetia.wherewood", Application.getBundleId());
	}

	/**
	 * Replaces the shadow NetworkInfo for one network type, giving it a matching state and
	 * detailed state.
	 */
	private void connect(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		((ShadowConnectivityManager) shadowOf(manager)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
	}

	@Test
	public void networkTypeAndStatusTracking() {
		connect(ConnectivityManager.TYPE_MOBILE, false);
		connect(ConnectivityManager.TYPE_WIFI, false);
		// With both types down, the type is none and the host is unreachable; with wifi alone, the
		// type is WiFi.
		assertEquals(Network.kNetworkTypeNone, Network.getNetworkType());
		assertFalse(Network.isHostNameReachable("example.org"));
		connect(ConnectivityManager.TYPE_WIFI, true);
		assertEquals(Network.kNetworkTypeWiFi, Network.getNetworkType());
		// With wifi and mobile both connected, the type is WWAN, so mobile wins over wifi.
		connect(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals(Network.kNetworkTypeWWAN, Network.getNetworkType());
		assertTrue(Network.isHostNameReachable("example.org"));

		// Across two starts, a broadcast, a stop and a second broadcast, exactly one
		// nativeStatusChanged(1) reaches the engine.
		Network.startStatusTracking();
		Network.startStatusTracking();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Network.stopStatusTracking();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, EngineLibrary.sent.stream().filter("Network.nativeStatusChanged(1)"::equals).count());
	}

	/**
	 * Setter target for JsonUtil. setSize takes two arguments, and no key in the test matches it.
	 */
	public static class Profile {
		String name;
		int level;
		double rate;

		public void setName(String name) {
			this.name = name;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public void setRate(double rate) {
			this.rate = rate;
		}

		public void setSize(int width, int height) {
		}
	}

	@Test
	public void utilities() throws Exception {
		Profile profile = new Profile();
		// The key NAME still reaches setName and level fills through setLevel. rate keeps its
		// default 0.0 because no key names it.
		JsonUtil.dumpValueFromJsonObject(profile, new JSONObject("{\"NAME\":\"Ann\",\"level\":7}"));
		assertEquals("Ann", profile.name);
		assertEquals(7, profile.level);
		assertEquals(0.0, profile.rate, 0);

		PersistUtils persist = PersistUtils.getInstance();
		persist.store("best", "42");
		assertEquals("42", persist.get("best", "0"));
		// addAndPeekId advances the index by one and returns it: with peekIndex at 4, it returns 5
		// and peekIndex then reads 5.
		int id = persist.peekIndex();
		assertEquals(id + 1, persist.addAndPeekId());
		assertEquals(id + 1, persist.peekIndex());

		// Null inputs serialise as empty JSON, and text that does not parse gives an empty object
		// instead of an exception.
		assertEquals("{}", PluginHelper.mapToJson(null));
		assertEquals("[]", PluginHelper.arrayToJson(null));
		assertEquals("[1,\"a\"]", PluginHelper.arrayToJson(new Object[] {1, "a"}));
		assertEquals(0, PluginHelper.jsonObject("not json").length());
	}
}
