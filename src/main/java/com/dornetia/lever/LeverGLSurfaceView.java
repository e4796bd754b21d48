/*
 * Extends the Cocos2d-x GL surface so an optional KeyboardListener sees key presses first.
 */
package com.dornetia.lever;

import android.content.Context;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class LeverGLSurfaceView extends Cocos2dxGLSurfaceView {
	
	private KeyboardListener keyListener;
	public interface KeyboardListener{
		public boolean onKeyDown(int keyCode, KeyEvent event);
	}
	
	public KeyboardListener getKeyListener() {
		return keyListener;
	}

	public void setKeyListener(KeyboardListener keyListener) {
		this.keyListener = keyListener;
	}

	public LeverGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		// If the listener returns false the key goes on to the base view; if it returns true the
		// key is consumed. With no listener set, every key is reported as handled and the base
		// class never sees it.
		if(keyListener != null && !keyListener.onKeyDown(pKeyCode, pKeyEvent)){
			return super.onKeyDown(pKeyCode, pKeyEvent);
		}else{
			return true;
		}		
	}
}
