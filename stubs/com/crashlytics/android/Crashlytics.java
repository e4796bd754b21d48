/*
 * Stand-in for the Crashlytics kit of Fabric (not rebuilt here): it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
