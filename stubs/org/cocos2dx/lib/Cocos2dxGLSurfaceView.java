/*
 * Stand-in for the cocos2d-x engine's GL view (the engine is a host, not rebuilt here). Nothing
 * renders: keys take the view's default handling.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
