/*
 * A publish/subscribe hub for the whole process, keyed by notification name. Each name gets its
 * own Observable. Observers register under a name, and postNotification pushes data to every
 * observer of that name. Before dispatch, the posted name is stored in a thread-local, so an
 * observer that listens under several names can ask which one is firing. The single instance is
 * created on first use, without locking.
 */
package com.dornetia.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class NotificationCenter {

	public static final String APP_FINISH_LAUNCHING = "app_did_finish_launching";
	public static final String APP_WILL_TERMINATE = "app_will_terminate";
	public static final String APP_ENTER_BACKGROUND = "app_did_enter_background";
	public static final String APP_BECAME_ACTIVE = "app_did_became_active";

	public static String TAG = "NotificationCenter";

	private static NotificationCenter instance;
	
	/**
	 * Holds the name most recently posted on the current thread. It is set before any observer
	 * runs, so during dispatch it equals the notification being delivered.
	 */
	private static ThreadLocal<String> tlNotificationName = new ThreadLocal<String>();
	
	public static String getLastNotificationName() {
		return tlNotificationName.get();
	}

	private NotificationCenter() {

	}

	public static NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter();
		}

		return instance;
	}

	public void registerObserver(String name, Observer observer) {

		Log.d(TAG, "Register observer:" + name + "=>" + observer);
		if (!register.containsKey(name)) {
			// Observable notifies only once marked changed, so each post marks it.
			register.put(name, new Observable() {
				@Override
				public void notifyObservers(Object arg) {
					setChanged();
					super.notifyObservers(arg);
				}
			});
		}
		register.get(name).addObserver(observer);
	}

	public void unregisterObserver(String name, Observer observer) {
		Observable ob = register.get(name);
		if (ob != null) {
			ob.deleteObserver(observer);
		}
	}

	public void unregisterAll(String name) {
		if (name != null && register.containsKey(name)) {
			register.get(name).deleteObservers();
		}
	}

	/**
	 * The name is recorded even when nobody listens under it, so getLastNotificationName always
	 * reflects this thread's last post. A null or unknown name delivers nothing.
	 */
	public synchronized void postNotification(String name, Object data) {
		synchronized (tlNotificationName) {
			tlNotificationName.set(name);
			if (name != null && register.containsKey(name)) {
				register.get(name).notifyObservers(data);
			}
		}
	}

	/**
	 * One Observable per name, created on first registration and never removed; unregisterAll only
	 * empties its observer set.
	 */
	private HashMap<String, Observable> register = new HashMap<String, Observable>();

}
