/*
 * Runs on the IntentService worker thread. It fetches a push token for the sender id in resources
 * and adds it to the device info under pushToken. sent turns true only when both steps finish
 * without throwing.
 */
package com.dornetia.wherewood.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dornetia.androiddeviceinfolib.DeviceInfoSync;
import com.dornetia.wherewood.QuickstartPreferences;
import com.dornetia.wherewood.R;

/**
 * Gets the push token, adds it to the device info, records whether that worked and tells the app
 * that registration is complete.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean sent = false;
		try {
			String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			new DeviceInfoSync().addMap("pushToken", token);
			sent = true;
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
		}
		// The flag and the broadcast follow on failure too, so the preference holds false after a
		// failed fetch and listeners waiting for REGISTRATION_COMPLETE are still told.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
	}
}
