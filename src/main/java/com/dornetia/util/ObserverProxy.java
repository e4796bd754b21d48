/*
 * Turns any object into an Observer. On each update it calls every public method of the target
 * whose NotificationAware name matches the notification being posted, passing the Observable and
 * the posted data.
 */
package com.dornetia.util;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

public class ObserverProxy implements Observer {

	public ObserverProxy(Object object) {
		this.target = object;
		this.methods = this.target.getClass().getMethods();
	}

	private Object target;
	private Method[] methods;

	@Override
	public void update(Observable ob, Object arg) {
		String notiKey = NotificationCenter.getLastNotificationName();
		for (Method m : methods) {
			// A method whose parameters don't accept (Observable, Object) fails alone, and the
			// other methods still run.
			try {
				NotificationAware na = m.getAnnotation(NotificationAware.class);
				if (na != null) {
					if (na.name().equals(notiKey)) {
						m.invoke(target, ob, arg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
