/*
 * Starts the game activity in sensor landscape with crash reporting, and holds back third-party
 * SDK setup until a runtime permission check passes. onCreate asks for three permissions through
 * checkPermissions. If all are already granted the SDKs start at once; otherwise setup waits for
 * onRequestPermissionsResult. For request code 1, a granted storage permission starts the SDKs,
 * while a refusal shows a dialog that either closes the activity or asks again.
 * initThirdPartyService starts the registration service only when checkPlayServices finds Play
 * services usable.
 */
package com.dornetia.wherewood;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dornetia.wherewood.analytics.GoogleAnalyticsProvider;
import com.dornetia.wherewood.gcm.RegistrationIntentService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;

public class MainActivity extends AppActivity {

    private static final String APPSFLYER_KEY = "YOUR_APPSFLYER_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 sends the result to the branch that starts the SDKs or asks again.
        this.checkPermissions(1);
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just creation, so each return to the activity is logged as an
        // activation.
        AppEventsLogger.activateApp(this);
    }

    /**
     * Requests only the permissions not yet granted, and requestCode comes back in
     * onRequestPermissionsResult. When none are missing, no result callback will arrive, so SDK
     * setup is called directly instead.
     */
    private void checkPermissions(int requestCode) {
        List<String> permissionDenied = new ArrayList<>();
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE"};

        for(int i = 0; i < permissions.length; ++i) {
            String perm = permissions[i];
            if(ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied.add(perm);
            }
        }

        if(permissionDenied.size() > 0) {
            // The array is sized to the list, so only the denied permissions are passed to the
            // system prompt.
            ActivityCompat.requestPermissions(this, permissionDenied.toArray(new String[permissionDenied.size()]), requestCode);
        } else {
            this.initThirdPartyService();
        }

    }

    private void initThirdPartyService() {
        AppsFlyerLib.setAppsFlyerKey(APPSFLYER_KEY);
        AppsFlyerLib.sendTracking(this.getApplicationContext());
        GoogleAnalyticsProvider.getDefaultTracker(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // When Play services are unusable, the other SDKs are still set up and only the
        // registration service is skipped.
        if(this.checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            this.startService(intent);
        }

    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A result of 0 means Play services are available. A resolvable error shows the platform's
        // fix-up dialog and keeps the activity open, while an unresolvable one closes it; both
        // cases return false.
        if(resultCode != 0) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("GCMMSG", "This device is not supported.");
                this.finish();
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // Only storage is checked, so setup proceeds even if location or phone state was
            // refused.
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionReq", "User gives WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_COARSE_LOCATION permission on create.");
                this.initThirdPartyService();
            } else {
                Log.i("PermissionReq", "User cancel WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_COARSE_LOCATION permission on create.");
                // Yes closes the activity, and No runs the permission check again, so the user
                // cannot reach setup without granting storage.
                Dialog dlg = (new AlertDialog.Builder(this)).setTitle(R.string.confirm_your_action).setMessage(R.string.permission_message).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses code 1 again so the answer returns to this same branch. If
                        // everything was granted in the meantime, setup runs directly.
                        MainActivity.this.checkPermissions(1);
                    }
                }).create();
                dlg.show();
            }
            break;
        // Only logs the outcome, and no SDK setup happens here.
        case 2:
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionReq", "User gives WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_COARSE_LOCATION permission on resume.");
            } else {
                Log.i("PermissionReq", "User cancel WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_COARSE_LOCATION permission on resume.");
            }
        }

    }
}
