/*
 * Tests that calls from the game, routed by name through PluginHelper, reach the Google Play
 * billing plugin and the Google sign-in plugin, and that their results come back to Lua callbacks
 * as JSON. Each test clears both plugins' static instances, starts a GameServer to use as the
 * verify URL, and launches MainActivity through TestHost. The purchase and sign-in screens are
 * played by taking the next activity started for a result and handing it a result code and Intent.
 * Results are read after idling the main looper, draining the GL queue with TestHost.drainGL, or
 * waiting with TestHost.idleUntil.
 */
package com.dornetia.wherewood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.dornetia.TestHost;
import com.dornetia.lever.plugin.NullPluginProvider;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.lever.plugin.PluginIAP;
import com.dornetia.lever.plugin.PluginUser;

import java.lang.reflect.Field;

import org.cocos2dx.lib.EngineLibrary;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Its url() is given as VerifyUrl and TokenVerifyUrl, and it is stopped after each test, or
	 * earlier in a test to make it unreachable.
	 */
	private GameServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Setting each plugin's static instance field to null keeps a plugin built in an earlier
		// test from carrying into this one; the first null of set is the receiver, as the field is
		// static.
		for (Class<?> plugin : new Class<?>[] {GooglePlayIAB.class, GoogleUser.class}) {
			Field instance = plugin.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		server = new GameServer();
		activity = TestHost.launch();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only call this once the callback has arrived; to check that none arrived, use
	 * TestHost.luaReceived directly and expect null.
	 */
	private static JSONObject lua(int handle) throws Exception {
		return new JSONObject(TestHost.luaReceived(handle));
	}

	/**
	 * Each call takes one started screen off the queue, so two calls in a row need two screens;
	 * with none started, reading requestCode on the null result fails.
	 */
	private IntentForResult screen(int requestCode) {
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, screen.requestCode);
		return screen;
	}

	/**
	 * Follows the latest dialog shown, so a test must reset ShadowAlertDialog before waiting for a
	 * new one.
	 */
	private static CharSequence dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void pluginHelperRoutesCallsByName() throws Exception {
		// An unknown method name or object gives the string "null", not a Java null.
		assertEquals("null", PluginHelper.invokeIap("noSuchMethod", "{}"));
		assertEquals("null", PluginHelper.invokeObject("User", "logout", "{}"));
		PluginHelper.invokeObjectWithCallback("User", "logout", "{}", 71);
		// The callback is read only after drainGL runs the queued GL work; logout answers status 2
		// with login_platform Google.
		TestHost.drainGL();
		assertEquals(2, lua(71).getInt("status"));
		assertEquals("Google", lua(71).getString("login_platform"));
		assertFalse(PluginIAP.loadPlugin("Missing"));
		PluginIAP.configDeveloperInfo("{}", 0);
		PluginIAP.payForProduct("{}", 83);
		// Nothing is configured in this test, so after the UI thread idles no result has reached
		// handle 83.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(TestHost.luaReceived(83));
		assertFalse(PluginUser.loadPlugin("Missing"));

		// The provider is swapped last so that the calls above go through the one in place at
		// launch; with NullPluginProvider every call gives "" and the provider is named native.
		PluginHelper.setPluginProvider(new NullPluginProvider());
		assertEquals("", PluginHelper.invokeIap("payForProduct", "{}"));
		assertEquals("", PluginHelper.invokeUserWithCallback("login", "{}", 72));
		assertEquals("", PluginHelper.invokeObject("IAP", "payForProduct", "{}"));
		assertEquals("native", PluginHelper.getProviderName());
	}

	@Test
	public void iapCallFromTheGLThreadRunsOnTheUIThreadAndFailsUntilBillingIsReady() throws Exception {
		// The call is made off the test thread, as the game's GL thread would make it. Nothing
		// arrives at handle 73 until the main looper runs the queued work. Billing was never
		// configured, so the result is status 1 with payFail.
		Thread gl = new Thread(() -> PluginHelper.invokeIapWithCallback("payForProduct", "{}", 73));
		gl.start();
		gl.join();
		TestHost.drainGL();
		assertNull(TestHost.luaReceived(73));
		shadowOf(Looper.getMainLooper()).idle();
		TestHost.drainGL();
		assertEquals(1, lua(73).getInt("status"));
		assertEquals(R.string.payFail, lua(73).getInt("message"));
	}

	private void setUpBilling() throws Exception {
		// The stub store starts with g001 owned and a price only for p025. Setup must consume g001
		// and store p025's price before the wait ends; other tests rely on that state.
		IabHelper.owned.addPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"com.dornetia.wherewood.g001\"}"));
		IabHelper.prices.put("com.dornetia.wherewood.p025", "$4.99");
		PluginHelper.invokeIapWithCallback("configDeveloperInfo", "{\"VerifyUrl\":\"" + server.url() + "\"}", 0);
		TestHost.idleUntil(() -> IabHelper.owned.getAllOwnedSkus().isEmpty()
				&& EngineLibrary.sent.contains("Application.storageSet(com.dornetia.wherewood.p025, $4.99)"));
	}

	@Test
	public void billingSetupConsumesOwnedItemsAndSetsPrices() throws Exception {
		setUpBilling();
		assertTrue(EngineLibrary.sent.contains("Application.sessionSet(com.dornetia.wherewood.p025, $4.99)"));
		// Only p025 has a price in the stub, so exactly one sessionSet call is expected.
		assertEquals(1, EngineLibrary.sent.stream().filter(call -> call.startsWith("Application.sessionSet")).count());
	}

	@Test
	public void purchaseOutcomes() throws Exception {
		setUpBilling();
		PluginHelper.invokeIapWithCallback("payForProduct", "{\"ProductId\":\"com.dornetia.wherewood.g002\"}", 74);
		// RESULT_CANCELED makes the stub report the user cancelled, which reaches Lua as status 4
		// with payCancel.
		shadowOf(activity).receiveResult(screen(GooglePlayIAB.RC_REQUEST).intent, Activity.RESULT_CANCELED, null);
		PluginHelper.invokeIapWithCallback("payForProduct", "{\"ProductId\":\"com.dornetia.wherewood.g002\"}", 75);
		// RESULT_FIRST_USER is neither OK nor cancelled, so the stub reports an unknown response,
		// which reaches Lua as status 1. Both results are read after one drainGL.
		shadowOf(activity).receiveResult(screen(GooglePlayIAB.RC_REQUEST).intent, Activity.RESULT_FIRST_USER, null);
		TestHost.drainGL();
		assertEquals(4, lua(74).getInt("status"));
		assertEquals(R.string.payCancel, lua(74).getInt("message"));
		assertEquals(1, lua(75).getInt("status"));

		PluginHelper.invokeIapWithCallback("payForProduct", "{\"ProductId\":\"com.dornetia.wherewood.g003\",\"orderSerial\":\"o7\"}", 76);
		Intent purchase = screen(GooglePlayIAB.RC_REQUEST).intent;
		assertEquals("com.dornetia.wherewood.g003", purchase.getStringExtra("ITEM_ID"));
		// With orderSerial o7, the payload sent to the store is orderid=o7&money=0.
		assertEquals("orderid=o7&money=0", purchase.getStringExtra("DEVELOPER_PAYLOAD"));
		shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.dornetia.wherewood.g003\"}"));
		// A paid result is verified against the server before the callback, hence the wait.
		// Success leaves the stub store empty, so the purchase was consumed.
		TestHost.idleUntil(() -> TestHost.luaReceived(76) != null);
		assertEquals(0, lua(76).getInt("status"));
		assertTrue(IabHelper.owned.getAllOwnedSkus().isEmpty());

		PluginHelper.invokeIapWithCallback("payForProduct", "{\"ProductId\":\"com.dornetia.wherewood.sub.month\"}", 77);
		Intent subscription = screen(GooglePlayIAB.RC_REQUEST).intent;
		// This product id is launched as a subscription, so the screen's ITEM_TYPE is subs.
		assertEquals(IabHelper.ITEM_TYPE_SUBS, subscription.getStringExtra("ITEM_TYPE"));
		shadowOf(activity).receiveResult(subscription, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.dornetia.wherewood.sub.month\"}"));
		TestHost.idleUntil(() -> TestHost.luaReceived(77) != null);
		assertEquals(0, lua(77).getInt("status"));
	}

	@Test
	public void showWaitCoversTheGameWithAMessage() {
		GooglePlayIAB iab = (GooglePlayIAB) GooglePlayIAB.getInstance();
		// Shows the message in progress_text; showWait(0, false) removes that view again.
		iab.showWait(R.string.paySuccess, true);
		assertEquals(activity.getString(R.string.paySuccess), ((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
		iab.showWait(0, false);
		assertNull(activity.findViewById(R.id.progress_text));
	}

	/**
	 * Needs configureLogin first: the sign-in screen must carry client-7, the ServerClientId given
	 * there.
	 */
	private void signIn(int callback, int resultCode, Intent data) {
		PluginHelper.invokeUserWithCallback("login", "{}", callback);
		IntentForResult screen = screen(GoogleUser.RC_SIGN_IN);
		assertEquals("client-7", screen.intent.getStringExtra("serverClientId"));
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private void configureLogin(String url) {
		// Callback handle 0 is passed and never read.
		PluginHelper.invokeUserWithCallback("configDeveloperInfo", "{\"TokenVerifyUrl\":\"" + url + "\",\"ServerClientId\":\"client-7\"}", 0);
	}

	@Test
	public void googleLoginGetsTheServerSession() throws Exception {
		configureLogin(server.url());
		signIn(78, Activity.RESULT_OK, new Intent().putExtra("id", "u1").putExtra("idToken", "id-token"));
		TestHost.idleUntil(() -> TestHost.luaReceived(78) != null);
		assertEquals(0, lua(78).getInt("status"));
		assertEquals("u1", lua(78).getString("id"));
		// The token comes from the server session, so it must not be empty.
		assertFalse(lua(78).getString("token").isEmpty());
		assertEquals("Google", lua(78).getString("login_platform"));
	}

	@Test
	public void googleLoginFailures() throws Exception {
		configureLogin(server.url());
		// The server answers 200 with no session: asks to verify again, and OK signs in again.
		signIn(79, Activity.RESULT_OK, new Intent().putExtra("id", "u1").putExtra("idToken", ""));
		TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.token_verify_failed), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen(GoogleUser.RC_SIGN_IN);

		// Checked with no idling, so the cancel dialog is already up when the result returns. Its
		// negative button also reopens the sign-in screen.
		signIn(80, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.loginCancelMsg), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen(GoogleUser.RC_SIGN_IN);

		// An Intent with no id makes the sign-in stub return no account, which shows loginFailMsg.
		signIn(81, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.loginFailMsg), dialogMessage());

		// The server cannot be reached.
		ShadowAlertDialog.reset();
		// The reset above makes idleUntil wait for a new dialog instead of the loginFailMsg one.
		// With the server stopped, verification fails.
		server.stop();
		signIn(82, Activity.RESULT_OK, new Intent().putExtra("id", "u1").putExtra("idToken", "id-token"));
		TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.token_verify_failed), dialogMessage());
		// A verify failure shows the dialog and sends nothing to Lua.
		assertNull(TestHost.luaReceived(82));
	}
}
