/*
 * Stand-in for the Cocos2d-x engine's renderer (org.cocos2dx.lib). It draws nothing: it prints the
 * keys that it is handed.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxRenderer {

	/**
	 * Cocos2d-x hands the key to native code.
	 */
	public void handleKeyDown(int keyCode) {
		Log.e("Cocos2dxRenderer", "handleKeyDown " + keyCode);
	}
}
