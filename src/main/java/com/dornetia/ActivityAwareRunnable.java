/*
 * Task that receives the running activity; LeverAppActivity's postOnUI and postOnGL run it on the
 * UI or GL thread.
 */
package com.dornetia;

public interface ActivityAwareRunnable {
	public void run(LeverAppActivity mainActivity);
}
