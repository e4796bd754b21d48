/*
 * Stand-in for Google Play services' availability check (Play services are not rebuilt here): it
 * answers from whether the Play services package is installed on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final int SUCCESS = 0;
	private static final int SERVICE_MISSING = 1;
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
	}

	/** Missing (1), out of date (2), disabled (3) and invalid (9) can be mended by the user. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == SERVICE_MISSING || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Get Google Play services")
				.setMessage("This app won't run unless you get Google Play services.")
				.setPositiveButton("Get", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
