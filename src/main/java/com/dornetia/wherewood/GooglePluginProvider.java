/*
 * A plugin provider that names this build's app and payment channels and supplies the Google Play
 * billing and Google user singletons. Activity results are routed by request code: the sign-in
 * code goes to GoogleUser, and every other code goes to GooglePlayIAB, which acts only on its own
 * purchase code.
 */
package com.dornetia.wherewood;

import android.content.Intent;

import com.dornetia.LeverAppActivity;
import com.dornetia.lever.plugin.NullPluginProvider;
import com.dornetia.lever.plugin.ProtocolIAP;
import com.dornetia.lever.plugin.ProtocolUser;

public class GooglePluginProvider extends NullPluginProvider {

	@Override
	public String getName() {
		return "Google";
	}
	
	public String getAppChannel() {
		return "Dornetia";
	}
	
	public String getPaymentChannel() {
		return "GooglePlay";
	}

	@Override
	public ProtocolIAP getIAP() {
		return GooglePlayIAB.getInstance();
	}

	@Override
	public ProtocolUser getUser() {
		return GoogleUser.getInstance();
	}

	@Override
	public void onCreate(LeverAppActivity act) {
		super.onCreate(act);
	}

	@Override
	public void onActivityResult(LeverAppActivity act, int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(act, requestCode, resultCode, data);

		// The casts rely on getUser and getIAP returning those concrete singletons.
		if (requestCode == GoogleUser.RC_SIGN_IN) {
			((GoogleUser) getUser()).onActivityResult(requestCode, resultCode,
					data);
		} else {
			((GooglePlayIAB) getIAP()).onActivityResult(requestCode,
					resultCode, data);
		}

	}

}
