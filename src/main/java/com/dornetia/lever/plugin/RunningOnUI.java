/*
 * Marker for methods meant to run on the UI thread; it is kept at runtime, but nothing here
 * enforces it.
 */
package com.dornetia.lever.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RunningOnUI {
}
