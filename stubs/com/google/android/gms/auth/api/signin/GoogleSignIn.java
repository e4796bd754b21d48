/*
 * Stand-in for Google sign-in (Play services and Google's accounts are not rebuilt here). The
 * sign-in screen is started for a result; the Intent it returns carries the account ("id") and
 * its id token ("idToken"), and carries none when the screen was cancelled or failed.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignIn {
	static GoogleSignInAccount signedIn;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/** The account that the sign-in screen returned, or null when it returned none. */
	public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
		if (data == null || data.getStringExtra("id") == null) {
			return null;
		}
		signedIn = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("idToken"));
		return signedIn;
	}
}
