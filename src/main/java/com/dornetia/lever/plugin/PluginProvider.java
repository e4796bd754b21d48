/*
 * Contract for a platform plugin bundle. The host activity forwards its lifecycle events and
 * activity results, and PluginHelper reads the user object, the IAP object and the name. A null
 * from getUser or getIAP means no such plugin.
 */
package com.dornetia.lever.plugin;

import android.content.Intent;

import com.dornetia.LeverAppActivity;

public interface PluginProvider {
    public abstract void onCreate(LeverAppActivity act);
    public abstract void onDestroy(LeverAppActivity act);
    public abstract void onPause(LeverAppActivity act);
    public abstract void onResume(LeverAppActivity act);
    public abstract void onActivityResult(LeverAppActivity act, int requestCode, int resultCode, Intent data);
    public abstract void onNewIntent(LeverAppActivity act, Intent intent);
    public abstract void onStop(LeverAppActivity act);
    public abstract void onRestart(LeverAppActivity act);

    public abstract ProtocolUser getUser();
    public abstract ProtocolIAP getIAP();
    public abstract String getName();
}
