/*
 * A Cocos2d-x GL surface view, kept as one shared static instance, that links the host Android
 * code with a native GUI library. The host's calls (onShowDialog, onPlayUpdateView,
 * onPlayLoadingView) forward to native methods. The static entry points DialogEnterClickedEvent,
 * SportAreaEnterClickedEvent and initDone turn events into messages on the host Handler, using
 * MainUpdate event codes. All of them share static state: GUpdateView, mHostHandler, and
 * mDialogType, which onShowDialog sets and DialogEnterClickedEvent reads. CreateInstance or
 * InitCocos2dx must run before GetInstance returns a view, and key presses are queued onto the GL
 * thread.
 */
package com.gardetia.launcher.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class UpdateView extends Cocos2dxGLSurfaceView {
	/**
	 * Type of the dialog shown most recently by onShowDialog, and null until the first one.
	 */
	static String mDialogType;
	static String LobbyName = "Lobby";
	static Context mHostContext = null;
	/**
	 * Receives every outgoing message, and is replaced on each construction or InitCocos2dx call.
	 */
	static Handler mHostHandler = null;
	/**
	 * Returns null until CreateInstance or InitCocos2dx has built the view.
	 */
	static UpdateView GetInstance() {
		return GUpdateView;
	}

	static UpdateView GUpdateView = null;

	/**
	 * Returns the static field, not InitCocos2dx's result, so a view built before a later
	 * exception is still returned.
	 */
	static UpdateView CreateInstance(Context context, Handler handler) {
		InitCocos2dx(context, handler);
		return GUpdateView;
	}

	static UpdateView InitCocos2dx(final Context context, Handler handler) {
		Log.e("", "InitCocos2dx");
		try {
			// The first call builds the view, which also stores the handler. Later calls keep the
			// view and swap only the handler.
			if (null == GUpdateView)
				GUpdateView = new UpdateView(context, handler);
			else
				mHostHandler = handler;

			
			// The helper is initialized again on every call. Its listener ignores edit-text and
			// dialog requests.
			Cocos2dxHelper.init(context, new Cocos2dxHelper.Cocos2dxHelperListener() {

				@Override
				public void showEditTextDialog(String pTitle, String pMessage,
						int pInputMode, int pInputFlag, int pReturnType,
						int pMaxLength) {

				}

				@Override
				public void showDialog(String pTitle, String pMessage) {

				}

				@Override
				public void runOnGLThread(Runnable pRunnable) {
					// Runs the work on the shared view's GL render thread.
					GUpdateView.queueEvent(pRunnable);
				}
			});

			return GUpdateView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public UpdateView(Context context, Handler handler) {
		super(context);
		// Stores the application context rather than the given one.
		mHostContext = context.getApplicationContext();
		mHostHandler = handler;
		try {
			// A load failure is only printed, so later native calls would throw
			// UnsatisfiedLinkError.
			System.loadLibrary("gardetiaGui");
			Log.e("", "libGardetiaGui.so load finish");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

		setClickable(true);
		setFocusable(true);
		setZOrderOnTop(true);

		// Red, green, blue and alpha get 8 bits each, with a 16-bit depth buffer and no stencil;
		// together with the translucent format, the view can show through.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// Goes through the override below, so mCocos2dxRenderer is set before any key event uses
		// it.
		setCocos2dxRenderer(new Cocos2dxRenderer());
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	public void onShowDialog(String strType, String strTitle,
			String strContent1, String strContent2, String strContent3,
			String ok, String cancel) {
		Log.e("", "onShowDialog " + strType + " " + strTitle + " "
				+ strContent1 + " " + strContent2 + strContent3 + " " + ok);
		// Recorded before the native call, so a later click can be mapped to the right event.
		mDialogType = strType;
		nativeShowDialog(strType, strTitle, strContent1, strContent2,
				strContent3, ok, cancel);
	}

	public void onPlayUpdateView(String GameName, String FileName,
			String GameMode, int needdownloadsize, int downloadedsize,
			int Percent) {
		Log.e("", "onPlayUpdateView");
		// GameMode is dropped, and the two sizes fill the native filecount and totalfilecount
		// slots in that order.
		nativeUpdateLobby(GameName, FileName, needdownloadsize, downloadedsize,
				Percent);
	}

	public void onPlayLoadingView(String GameName, String GameMode,
			String Value, String Comment) {
		// A null Value means 100 percent, while "42" gives 42; text that is not a number throws
		// NumberFormatException.
		int percent = 100;
		if (Value != null)
			percent = Integer.parseInt(Value);

		Log.e("", "PlayLoadingView " + Value);
		nativeLoadLobby(GameName, percent, Comment);
	}

	/**
	 * Value 1 picks the confirming event and any other value quits. QuitUpdate always quits and
	 * SignatureError always uninstalls. An unknown type leaves what at 0, so nothing is sent.
	 */
	public static void DialogEnterClickedEvent(String value) {
		// Clicks arriving before any dialog or handler are ignored.
		if (mHostHandler == null || mDialogType == null)
			return;

		// The value is parsed even for types that ignore it, so text that is not a number throws
		// here.
		int EventType = Integer.parseInt(value);
		Message msg = mHostHandler.obtainMessage();
		// 0 marks "no event", and only positive codes are sent.
		msg.what = 0;
		if (mDialogType.equalsIgnoreCase("InstallApk")) {
			if (EventType == 1)
				msg.what = MainUpdate.EVENT_INSTALLAPK;
			else
				msg.what = MainUpdate.EVENT_QUITLAUNCH;
		} else if (mDialogType.equalsIgnoreCase("RetryUpdate")) {
			if (EventType == 1)
				msg.what = MainUpdate.EVENT_RETRYREPAIR;
			else
				msg.what = MainUpdate.EVENT_QUITLAUNCH;

		} else if (mDialogType.equalsIgnoreCase("QuitUpdate")) {
			msg.what = MainUpdate.EVENT_QUITLAUNCH;

		} else if (mDialogType.equalsIgnoreCase("RestartApplication")) {
			if (EventType == 1)
				msg.what = MainUpdate.EVENT_RESTARTAPK;
			else
				msg.what = MainUpdate.EVENT_QUITLAUNCH;

		}else if (mDialogType.equalsIgnoreCase("SignatureError")) {
			msg.what = MainUpdate.EVENT_UNINSTALLAPK;
		}
		if (msg.what > 0)
			mHostHandler.sendMessage(msg);
	}

	public static void SportAreaEnterClickedEvent(String value) {
		Log.e("", "SportAreaEnterClickedEvent");
		if (mHostHandler == null)
			return;
		// The value goes out unchanged as the message object, with no check on the dialog type.
		Message msg = mHostHandler.obtainMessage();
		msg.what = MainUpdate.EVENT_COCOS2DCLICKSPORTAREAGAME;
		msg.obj = value;
		mHostHandler.sendMessage(msg);
	}

	public static native void nativeShowSportAreaDialog(
			String serverStatusMsg, String btnTitle, String info1, String info2);

	public static void initDone(String sceneName) {
		Log.e("", "cocosx2d Init Done " + sceneName);
		// A null sceneName would throw in compareToIgnoreCase below.
		if (mHostHandler == null)
			return;
		// The name is compared case-insensitively.
		if (sceneName.compareToIgnoreCase("AppDelegate") == 0)
			mHostHandler.sendEmptyMessage(MainUpdate.EVENT_COCOS2DAPPINITSUCCESS);
		else
			mHostHandler.sendEmptyMessage(MainUpdate.EVENT_COCOS2DSCENEINITSUCCESS);
	}

	public static native void nativeSetSystemInfo(String deviceid,
			String gameip, boolean bOnline);

	public static native void nativeStartScene(String sceneName);

	public static native void nativeShowNoDeviceDialog(int bDevice);
	
	public static native void nativeShowTipsDialog(int nType,int nValue);

	private static native void nativeShowDialog(String strType,
			String strTitle, String strContent1, String strContent2,
			String strContent3, String ok, String cancel);

	private static native void nativeLoadLobby(String LobbyName, int value,
			String tips);

	private static native void nativeUpdateLobby(String LobbyName,
			String FileName, int filecount, int totalfilecount, int value);

	private static native void nativeLoadGame(String GameName, int value,
			String tips);

	private static native void nativeUpdateGame(String GameName,
			String FileName, int filecount, int totalfilecount, int value);

	// ===========================================================
	// Fields
	// ===========================================================

	private Cocos2dxRenderer mCocos2dxRenderer;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mCocos2dxRenderer = renderer;
		super.setCocos2dxRenderer(mCocos2dxRenderer);
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, KeyEvent pKeyEvent) {
		Log.e("debug","pKeyCode  "+pKeyCode);
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_MENU: {
                // Queued because the renderer must be touched only on the GL thread.
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        UpdateView.this.mCocos2dxRenderer.handleKeyDown(pKeyCode);
                    }
                });
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            {
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        UpdateView.this.mCocos2dxRenderer.handleKeyDown(pKeyCode);
                    }
                });
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	// D-pad center and button A are handled as Enter
                    	if(pKeyCode == KeyEvent.KEYCODE_BUTTON_A||pKeyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    	{
                    		UpdateView.this.mCocos2dxRenderer.handleKeyDown(KeyEvent.KEYCODE_ENTER);
                    	}else{
                        	UpdateView.this.mCocos2dxRenderer.handleKeyDown(pKeyCode);
                    	}
                       
                    }
                });
                return true;
            }
        }

        // Unlisted keys, for example volume keys, get the default handling.
        return super.onKeyDown(pKeyCode, pKeyEvent);
	}

}
