/*
 * Checks how LeverAppActivity moves work between threads: luaCall deliveries that reach
 * Cocos2dxLuaJavaBridge.calls on the GL thread, postOnUI and postOnGL runnables, and a
 * ResultCallback tied to a posted UI task.
 */
package com.dornetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dornetia.wherewood.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeverAppActivityTest {
	private MainActivity activity;
	private final List<String> ran = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		activity = TestHost.launch();
	}

	@Test
	public void luaCallsReachLuaOnTheGLThread() throws Exception {
		// Handle 0 yields no call at all. A plain call on 101 releases the handle, so the second
		// 101 call is dropped.
		LeverAppActivity.luaCall(0, "skipped");
		LeverAppActivity.luaCall(101, "once");
		LeverAppActivity.luaCall(101, "released before");
		// Passing false keeps handle 102, so both of its calls arrive.
		LeverAppActivity.luaCall(102, "kept", false);
		LeverAppActivity.luaCall(102, "again", false);
		LeverAppActivity.luaCall("onGlobal", "by name");
		// luaCall delivers on the GL thread, so the list is only complete once the GL queue is
		// drained.
		TestHost.drainGL();
		assertEquals(Arrays.asList("101:once", "102:kept", "102:again", "onGlobal:by name"), Cocos2dxLuaJavaBridge.calls);
	}

	@Test
	public void postOnUIAndPostOnGLRunOnTheirThreads() throws Exception {
		// Robolectric runs the test on the main looper's thread, which is the UI thread here.
		final Thread ui = Thread.currentThread();
		Thread caller = new Thread(new Runnable() {
			@Override
			public void run() {
				LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
					@Override
					public void run(LeverAppActivity act) {
						ran.add("ui " + (Thread.currentThread() == ui) + " " + (act == activity));
					}
				});
			}
		});
		// Joining first guarantees that the post happened from the other thread; idling the main
		// looper then runs the posted task.
		caller.start();
		caller.join();
		shadowOf(Looper.getMainLooper()).idle();
		LeverAppActivity.postOnGL(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				ran.add("gl " + Thread.currentThread().getName());
			}
		});
		TestHost.drainGL();
		assertEquals(Arrays.asList("ui true true", "gl GLThread"), ran);
	}

	@Test
	public void resultCallbackAnswersOneResult() {
		LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				act.startActivityForResult(new Intent("pick"), 5);
			}
		}, new ResultCallback() {
			@Override
			public void onActivityResult(LeverAppActivity act, int requestCode, int resultCode, Intent data) {
				ran.add(requestCode + ":" + resultCode);
			}
		});
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The same request is answered twice, but only the first answer, RESULT_OK, is recorded.
		// RESULT_OK is -1, which gives 5:-1, so the callback is used up after one result.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("5:-1"), ran);
	}
}
