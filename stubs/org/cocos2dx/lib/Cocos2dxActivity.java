/*
 * Stand-in for the cocos2d-x engine's activity. The engine is a host that is not rebuilt here:
 * this loads the native libraries, keeps the context, shows the GL view and runs GL work on a
 * thread of its own.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext;
	private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread");
		thread.setDaemon(true);
		return thread;
	});
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onLoadNativeLibraries();
		sContext = this;
		mGLSurfaceView = createGlSurface();
		setContentView(mGLSurfaceView);
	}

	protected void onLoadNativeLibraries() {
	}

	protected Cocos2dxGLSurfaceView createGlSurface() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		sGLThread.execute(runnable);
	}

	public void setKeepScreenOn(boolean value) {
		mGLSurfaceView.setKeepScreenOn(value);
	}
}
