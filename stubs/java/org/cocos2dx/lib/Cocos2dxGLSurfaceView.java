/*
 * Stand-in for the Cocos2d-x engine's GL surface view (org.cocos2dx.lib), which this module never
 * held. Only the members that UpdateView calls. There is no GL thread here: events queued on the
 * view run on the main thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Ignores the renderer; Cocos2d-x installs it to draw the view.
	 */
	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
	}

	@Override
	public void queueEvent(Runnable r) {
		mMainHandler.post(r);
	}
}
