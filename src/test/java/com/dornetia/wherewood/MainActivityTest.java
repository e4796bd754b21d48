/*
 * Covers MainActivity from launch to destroy: the engine calls and services set up on create, the
 * permission request and its two outcomes, and the Play services check. It also covers lifecycle
 * notifications and the wake lock, the back-key exit dialog, and a launch from a local
 * notification. Observers are registered through AppStateService, which setUp names in the
 * application's meta-data so that ServiceLoader creates it during onCreate. EngineLibrary.sent
 * records each call into the engine in order.
 */
package com.dornetia.wherewood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.dornetia.TestHost;
import com.dornetia.lever.Device;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.util.NotificationAware;
import com.dornetia.util.NotificationCenter;
import com.dornetia.wherewood.analytics.GoogleAnalyticsProvider;
import com.dornetia.wherewood.gcm.RegistrationIntentService;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.EngineLibrary;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The order in which the launch requests the permissions. onRequestPermissionsResult answers
	 * each entry with 0 for granted or -1 for denied.
	 */
	private static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE"};
	private final Application app = RuntimeEnvironment.getApplication();

	/** A service named in the application's meta-data, as ServiceLoader loads it. */
	public static class AppStateService {
		/**
		 * Static because ServiceLoader creates the instance, not the test; setUp clears the list.
		 */
		static final List<String> seen = new CopyOnWriteArrayList<String>();

		/**
		 * NotificationAware names the NotificationCenter event; each handler records a short word
		 * so that the order can be asserted.
		 */
		@NotificationAware(name = "app_did_finish_launching")
		public void launched(Observable ob, Object arg) {
			seen.add("launched");
		}

		@NotificationAware(name = "app_did_enter_background")
		public void background(Observable ob, Object arg) {
			seen.add("background");
		}

		@NotificationAware(name = "app_did_became_active")
		public void active(Observable ob, Object arg) {
			seen.add("active");
		}

		@NotificationAware(name = "app_will_terminate")
		public void terminate(Observable ob, Object arg) {
			seen.add("terminate");
		}
	}

	@Before
	public void setUp() {
		AppStateService.seen.clear();
		// Removes observers left on the NotificationCenter singleton by earlier launches, so only
		// this test's service records into seen.
		for (String name : new String[] {NotificationCenter.APP_FINISH_LAUNCHING, NotificationCenter.APP_BECAME_ACTIVE,
				NotificationCenter.APP_ENTER_BACKGROUND, NotificationCenter.APP_WILL_TERMINATE}) {
			NotificationCenter.getInstance().unregisterAll(name);
		}
		// Puts the service's class name into the application's meta-data, where ServiceLoader
		// finds it before the activity sets up.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("service.dornetia.appstate", AppStateService.class.getName());
	}

	@Test
	public void launchSetsUpTheEngineAndAsksForMissingPermissions() {
		MainActivity activity = TestHost.launch();
		// Exactly four engine calls: the config reload, then the plugin type and both channels set
		// in onLoadNativeLibraries.
		assertEquals(Arrays.asList("AppConfig.reload(cfg/native/cfg.xml)", "Application.setPluginType(provider.android)",
				"Application.setAppChannel(Dornetia)", "Application.setPaymentChannel(GooglePlay)"), EngineLibrary.sent);
		assertEquals("Google", PluginHelper.getProviderName());
		// launched comes before active, so app_did_finish_launching is sent before
		// app_did_became_active during the launch.
		assertEquals(Arrays.asList("launched", "active"), AppStateService.seen.subList(0, 2));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// Crashlytics is the kit second from last in Fabric.kits.
		assertTrue(Fabric.kits.get(Fabric.kits.size() - 2) instanceof Crashlytics);
		// The repeating alarm of 60000 ms that drives AlarmReceiver is armed at launch.
		assertEquals(60000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof com.dornetia.lever.LeverGLSurfaceView);
		// All three permissions are asked for in one request.
		assertTrue(Arrays.equals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void grantedWithPlayServicesStartsServicesAndRecordsThePushToken() throws Exception {
		MainActivity activity = TestHost.launch();
		// Installing the Play services package makes the availability check pass.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		shadowOf(app).grantPermissions(PERMISSIONS);
		// Three zeros mean every permission was granted, which sets up AppsFlyer and analytics and
		// starts the registration service.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, 0, 0});

		assertEquals("YOUR_APPSFLYER_KEY", AppsFlyerLib.appsFlyerKey);
		assertEquals("UA-00000000-1", GoogleAnalyticsProvider.getDefaultTracker().get("&tid"));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

		final List<String> broadcasts = new CopyOnWriteArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
		// Robolectric does not run the started service on its own, so the intent is handled
		// directly; idling the main looper then delivers the local broadcast.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(QuickstartPreferences.REGISTRATION_COMPLETE), broadcasts);
		// Reading with default false shows that true was written, and pushToken is now in the
		// device info.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
		assertFalse(new JSONObject(Device.getDeviceInfo()).getString("pushToken").isEmpty());

		// Without a network connection there is no token, and that is recorded too.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the token fetch fails; reading with default true proves that
		// false was stored.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).handleIntent();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
	}

	@Test
	public void grantedWithoutPlayServicesShowsTheErrorDialog() {
		MainActivity activity = TestHost.launch();
		shadowOf(app).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, 0, 0});
		// Without the Play services package, the granted branch shows an error dialog and starts
		// no service.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deniedAsksToQuitAndNoAsksAgain() {
		MainActivity activity = TestHost.launch();
		Object firstRequest = shadowOf(activity).getLastRequestedPermission();
		// All three answers are -1, meaning denied, so the explanation dialog appears.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, -1, -1});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.permission_message), shadowOf(dialog).getMessage());
		// The negative button asks for the permissions again, creating a new request object, and
		// keeps the activity open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
		assertFalse(activity.isFinishing());
		// The positive button quits the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleHoldsTheScreenWhileActiveAndTellsObservers() {
		ActivityController<MainActivity> controller = TestHost.launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// After launch, a wake lock is held and the window keeps the screen on; pausing releases
		// the lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.onLowMemory();
		controller.stop().destroy();
		// onLowMemory reaches the engine with this fixed tag as its argument.
		assertTrue(EngineLibrary.sent.contains("Application.onLowMemory(__G__LEVER_LOWMEMORY__)"));
		List<String> seen = AppStateService.seen;
		// The last two notifications are background and then terminate, from stop and destroy.
		assertEquals(Arrays.asList("background", "terminate"), seen.subList(seen.size() - 2, seen.size()));
	}

	@Test
	public void backKeyOnTheGLViewAsksToExitAndCancelKeepsTheGame() {
		MainActivity activity = TestHost.launch();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view consumes the back key itself and opens the exit dialog.
		assertTrue(content.getChildAt(0).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.exit_game_msg), shadowOf(dialog).getMessage());
		// The negative button dismisses the dialog, and the game keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchFromALocalNotificationTellsTheEngine() throws Exception {
		TestHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("type", "local").putExtra("key", "daily")
				.putExtra("startTime", "2026-12-17 08:00:00").putExtra("message", "Come back")
				.putExtra("repeateInterval", "REPEATE_DAY"));
		// Index 4 is the first call after the four launch calls checked in the first test.
		String sent = EngineLibrary.sent.get(4);
		JSONObject notification = new JSONObject(sent.substring("LeverNotification.onNotification(".length(), sent.length() - 1));
		assertEquals("daily", notification.getString("key"));
		assertEquals("Come back", notification.getString("message"));
		// REPEATE_DAY arrives as 3, the same index that schedule maps to REPEATE_DAY.
		assertEquals(3, notification.getInt("repeateInterval"));
	}
}
