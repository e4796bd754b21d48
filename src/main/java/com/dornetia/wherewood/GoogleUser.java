/*
 * Signs a player in with Google and reports the outcome to a Lua callback handle. The single
 * instance comes from ObjectFactory.enhanceObj, so login and logout, marked RunningOnUI, are
 * posted to the UI thread and return at once. configDeveloperInfo must run before login for the
 * sign-in options to request an id token. login stores its arguments for onActivityResult, which
 * either exchanges the token or shows the fail dialog.
 */
package com.dornetia.wherewood;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dornetia.LeverAppActivity;
import com.dornetia.lever.plugin.AbstractUser;
import com.dornetia.lever.plugin.ObjectFactory;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.lever.plugin.ProtocolUser;
import com.dornetia.lever.plugin.RunningOnUI;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Google login: the sign-in screen gives the account and its id token, which the game server
 * exchanges for a session id.
 */
public class GoogleUser extends AbstractUser {

	public static final int RC_SIGN_IN = 9002;

	private static GoogleUser instance;

	public static ProtocolUser getInstance() {
		if (instance == null) {
			instance = ObjectFactory.enhanceObj(GoogleUser.class);
		}
		return instance;
	}

	private String tokenVerifyUrl;
	private GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
	private String infoJson;
	private int callback;

	@Override
	public void configDeveloperInfo(String infoJson, int callback) {
		JSONObject json = PluginHelper.jsonObject(infoJson);
		// optString gives an empty string for a missing key, so an absent TokenVerifyUrl or
		// ServerClientId is passed on as empty rather than null.
		tokenVerifyUrl = json.optString("TokenVerifyUrl");
		signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(json.optString("ServerClientId")).build();
	}

	@Override
	@RunningOnUI
	public void login(String infoJson, int callback) {
		// Kept for onActivityResult, which answers this same handle once the sign-in screen
		// returns.
		this.infoJson = infoJson;
		this.callback = callback;
		context.startActivityForResult(GoogleSignIn.getClient(context, signInOptions).getSignInIntent(), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data);
		if (account != null) {
			exchangeToken(tokenVerifyUrl, account.getId(), account.getIdToken(), callback);
		} else {
			// A null account counts as failure; RESULT_CANCELED tells the dialog that the player
			// backed out.
			showFailDialog(resultCode == Activity.RESULT_CANCELED, infoJson, callback);
		}
	}

	@Override
	@RunningOnUI
	public void logout(String infoJson, final int callback) {
		GoogleSignIn.getClient(context, signInOptions).signOut();
		LeverAppActivity.luaCall(callback, mapToJson(new HashMap<String, Object>() {{
			put(STATUS, LogoutSucceed);
			put(PLATFORM, PluginHelper.getProviderName());
		}}));
	}
}
