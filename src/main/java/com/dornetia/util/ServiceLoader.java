/*
 * Starts services declared in the app manifest. Every meta-data key starting with service.dornetia
 * names a class, which is created through its no-arg constructor and wrapped in an ObserverProxy.
 * That proxy is registered with NotificationCenter under the name of each annotated public method,
 * so later posts reach the service's handlers. A class that fails to load or construct is printed
 * and skipped.
 */
package com.dornetia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class ServiceLoader {

	public static void initServiceInstance(Context ctx) {
		ApplicationInfo ai;
		try {
			ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				for (String key : ai.metaData.keySet()) {
					if (key.startsWith("service.dornetia")) {
						// A manifest entry holds one class name as a string.
						Object value = ai.metaData.get(key);
						// A String[] value is used as it is; any other value becomes a one-element
						// array through String.valueOf.
						loadServices(ctx, value instanceof String[] ? (String[]) value : new String[] { String.valueOf(value) });
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void loadServices(Context ctx, String[] classes) {
		for (String clazz : classes) {
			preloadClass(clazz, ctx);
		}
	}	

	private static void preloadClass(String clazz, Context ctx) {
		try {
			Class<?> cls = Class.forName(clazz);
			Object instance = cls.newInstance();
			ObserverProxy op = new ObserverProxy(instance);
			Method[] methods = cls.getMethods();
			for (Method m : methods) {
				NotificationAware annotation = m
						.getAnnotation(NotificationAware.class);
				if (annotation != null) {
					// When two methods share a name, the same proxy is added twice under it;
					// Observable.addObserver ignores the duplicate, so the proxy is notified once
					// per post.
					NotificationCenter.getInstance().registerObserver(
							annotation.name(), op);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
