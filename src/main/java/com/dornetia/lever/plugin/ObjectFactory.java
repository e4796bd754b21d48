package com.dornetia.lever.plugin;

import com.dornetia.LeverAppActivity;

import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Makes plugin instances whose @RunningOnUI methods run on the UI thread of the current
 * LeverAppActivity: called from another thread (Lua calls come on the GL thread) they are posted
 * there and return at once; called on it they run at once. Other methods are unchanged.
 */
public class ObjectFactory {

	public static <T> T enhanceObj(Class<T> clazz) {
		try {
			return new ByteBuddy().subclass(clazz)
					.method(ElementMatchers.isAnnotatedWith(RunningOnUI.class))
					.intercept(MethodDelegation.to(UIThreadCall.class))
					.make()
					.load(clazz.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
					.getLoaded().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot enhance " + clazz.getName(), e);
		}
	}

	public static class UIThreadCall {
		@RuntimeType
		public static Object intercept(@SuperCall final Callable<?> method) {
			LeverAppActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						method.call();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}
	}
}
