/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): it keeps the listener that the
 * engine would call back.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

	private static Cocos2dxHelperListener sListener;

	/**
	 * Cocos2d-x's init also readies assets, sound and its native side.
	 */
	public static void init(Context context, Cocos2dxHelperListener listener) {
		sListener = listener;
	}

	public interface Cocos2dxHelperListener {
		void showDialog(String pTitle, String pMessage);

		void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag,
				int pReturnType, int pMaxLength);

		void runOnGLThread(Runnable pRunnable);
	}
}
