/*
 * Static holder for one IAP plugin loaded by class name. configDeveloperInfo and payForProduct
 * forward to it on the UI thread of LeverAppActivity.getInstance(). loadPlugin must succeed first;
 * otherwise both methods log an error and return without ever calling the callback.
 */
package com.dornetia.lever.plugin;

import android.util.Log;

import com.dornetia.LeverAppActivity;

public class PluginIAP {
    private static ProtocolIAP instance;

    /**
     * Loads com.dornetia.plugin.IAP plus name, so "Foo" gives com.dornetia.plugin.IAPFoo; the
     * class needs a public no-arg constructor. On failure instance is cleared and false returned.
     */
    public static boolean loadPlugin(String name) {
        String className = "com.dornetia.plugin.IAP" + name;
        try {
            instance = (ProtocolIAP) Class.forName(className).newInstance();
            return true;
        } catch(Exception e) {
            instance = null;
            e.printStackTrace();
        }

        return false;
    }


    public static void configDeveloperInfo(final String infoJson, final int callback)
    {
        if (instance == null) {
            Log.e("PluginUser", "no instance for plugin!");
            return;
        }

        final LeverAppActivity client = LeverAppActivity.getInstance();
        // runOnUiThread runs the task at once if already on the UI thread and queues it otherwise.
        // instance is read when the task runs, not when it is posted.
        client.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.configDeveloperInfo(infoJson, callback);
            }
        });
    }


    public static void payForProduct(final String productJson, final int callback)
    {
        if (instance == null) {
            Log.e("PluginUser", "no instance for plugin!");
            return;
        }

        final LeverAppActivity client = LeverAppActivity.getInstance();
        client.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.payForProduct(productJson, callback);
            }
        });
    }
}
