/*
 * Stand-in for the Crashlytics native crash kit of Fabric (not rebuilt here): it reports nothing.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
