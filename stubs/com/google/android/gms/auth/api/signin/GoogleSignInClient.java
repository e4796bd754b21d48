/*
 * Stand-in for Google sign-in's client (Play services are not rebuilt here): the sign-in screen's
 * Intent, and sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
				.putExtra("serverClientId", options.serverClientId);
	}

	public void signOut() {
		GoogleSignIn.signedIn = null;
	}
}
