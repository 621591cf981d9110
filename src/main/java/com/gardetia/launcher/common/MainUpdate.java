/*
 * Hosts the update screen, an UpdateView inside a FrameLayout, which UpdateManager drives through
 * the UpdateNotifyListner callbacks. Callbacks update the view and post event codes to mHandler. A
 * finished download posts EVENT_REPAIRSUCCESS, which runs CopyDataThread, and that thread posts
 * back the next step: restart dialog, install dialog, signature-error dialog, starting the game or
 * continuing with the next task. The listener is registered only when EVENT_RESUMEREPAIR is
 * handled, which EVENT_COCOS2DSCENEINITSUCCESS triggers. mDestroyApplication and
 * mDeallingInstallApk decide whether pausing ends the process and whether stopping finishes the
 * activity.
 */
package com.gardetia.launcher.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Set;

public class MainUpdate extends Activity implements UpdateManager.UpdateNotifyListner {
	
	private static final String TAG = "MainUpdate";
	
	/**
	 * Message.what codes for mHandler; handleMessage tests them in two separate if-chains whose
	 * values do not overlap, so a message runs at most one branch.
	 */
	public static final int EVENT_STARTREPAIR = 0;
	public static final int EVENT_REPAIRFAIL = 1;
	public static final int EVENT_REPAIRSUCCESS = 2;
	public static final int EVENT_REPAIRFORBIDDEN = 3;
	public static final int EVENT_PRESTARTLAUNCH = 4;
	public static final int EVENT_QUITLAUNCH = 5;
	public static final int EVENT_RESUMEREPAIR = 7;
	
	public static final int EVENT_FINISHSPLASH = 8;
	public static final int EVENT_LOADINGIMAGE = 10;
	public static final int EVENT_RETRYREPAIR = 11;
	public static final int EVENT_INSTALLAPK = 12;
	public static final int EVENT_COCOS2DSCENEINITSUCCESS = 13;
	public static final int EVENT_COCOS2DAPPINITSUCCESS = 14;	
	public static final int EVENT_COCOS2DCLICKSPORTAREAGAME = 15;
	public static final int EVENT_USBHASPERMISSION = 16;
	public static final int EVENT_SETHIDKEYSHOWTOAST = 17;	
	public static final int EVENT_UNINSTALLAPK = 18;
	
	public static final int EVENT_SHOWDIALOG_INSTALLAPK = 10001;
	public static final int EVENT_SHOWDIALOG_APKSIGNERROR = 10002;
	public static final int EVENT_SHOWDIALOG_RESTARTAPK = 10003;
	public static final int EVENT_CONTINUEREPAIR = 103;
	public static final int EVENT_RESTARTAPK = 102;
	public static final int EVENT_STARTGAME = 101;	
	public static final int EVENT_STARTCLOUDGAME = 1000;
	
	UpdateView mUpdateView = null;
	FrameLayout mFrameLayout;
	
	/**
	 * True by default, so a pause ends the whole process; cleared before starting the lobby or the
	 * installer and set again before the uninstall screen.
	 */
	boolean mDestroyApplication = true;
	int mRepairState = 1;
	
	/**
	 * Static, so it outlives this activity instance; set to the lobby directory when
	 * EVENT_RESUMEREPAIR is handled.
	 */
	static String mTaskName = null;
	UpdateManager mUpdateManager = null;
	boolean mOffLineMode = false;
	/**
	 * Limits the download-failure analytics event to one per activity instance.
	 */
	boolean mNeedShowError = false;
	/**
	 * When true, onNotifyDownloadSuccess skips the final progress frame and the success event.
	 */
	boolean mInterruptOnWarning = false;
	/**
	 * Set by EVENT_INSTALLAPK; makes onResume call InstallPatchApk again and keeps onStop from
	 * finishing the activity.
	 */
	boolean mDeallingInstallApk = false;
	CopyDataThread mCopyDataThread;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG,"MainUpdate onCreate");		
		
		// Window feature and flags go before super.onCreate and setContentView, since
		// requestWindowFeature fails once content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		
		super.onCreate(savedInstanceState);			
		
		mFrameLayout = new FrameLayout(this);
		
		// Checked before CreateInstance, so hasUpdateView is true only when an UpdateView already
		// existed earlier in this process; only then is the app-init event posted at once below.
		boolean hasUpdateView = true;
		if (UpdateView.GetInstance() == null) hasUpdateView = false;
		// mHandler is a field initialized during construction, so it is already non-null when
		// handed to the view here.
		mUpdateView = UpdateView.CreateInstance(this, mHandler);
		mFrameLayout.addView(mUpdateView);
		
		setContentView(mFrameLayout);
		
		Log.e(TAG,"mUpdateView.nativeSetSystemInfo isStartGardetiaV6" + MainCommon.isStartGardetiaV6());
		
		UpdateView.nativeSetSystemInfo(MainCommon.mChannel, MainCommon.mVersion, MainCommon.isStartGardetiaV6());
		UpdateView.nativeStartScene("UpdateScene");	
		
		// The manager is fetched here, but this activity registers as its listener only when
		// EVENT_RESUMEREPAIR is handled.
		mUpdateManager = UpdateManager.GetInstance(this);
		
		if (hasUpdateView) {
			mHandler.sendEmptyMessage(EVENT_COCOS2DAPPINITSUCCESS);	
		}
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			Set<String> keyset  = bundle.keySet(); 
		    for(String key : keyset) {
		    	Log.e(TAG,"Unicom bundle key=" + key);
		    }
		}
		
		MainApplication.mCurrentContext = this;
		return;
	}

	/**
	 * Created on the main thread with no explicit Looper, so it binds to the main looper; messages
	 * posted from CopyDataThread are therefore handled on the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int Event = msg.what;
			Log.e(TAG,"MainUpdate mHandler: " + Event);
			// Registers this activity for the onNotify callbacks, announces the update state with
			// a GameStateAction broadcast and records the download start.
			if (Event == EVENT_RESUMEREPAIR) {
				mTaskName = MainCommon.LOBBY_DIR;
				mUpdateManager.RegisterUpdateListner(MainUpdate.this);
				Intent intent = new Intent();
				intent.setAction("GameStateAction");
				intent.putExtra("GameStateAction", "GameStateAction_Update");
				sendBroadcast(intent);
				
				UmengBase.getInstance().setStartDownload(UmengBase.getInstance().app, "");
			} else if (Event == EVENT_RETRYREPAIR) {
				// Retry discards the old manager: DeleteInstance then GetInstance yields a fresh
				// one, which must get the listener before StartUpdate so its callbacks arrive
				// here.
				MainCommon.moveGamesData(MainUpdate.this);
				if (mUpdateManager != null) {
					UpdateManager.DeleteInstance();
					mUpdateManager = UpdateManager.GetInstance(MainUpdate.this);
					mUpdateManager.RegisterUpdateListner(MainUpdate.this);
					mUpdateManager.StartUpdate();					
			 	}
			} else if (Event == EVENT_REPAIRFAIL) {				
			} else if (Event == EVENT_REPAIRFORBIDDEN) {
			} else if (Event == EVENT_REPAIRSUCCESS) {
				// The copy step runs on its own thread so the main thread stays free; its outcome
				// comes back as handler messages.
				mCopyDataThread = new CopyDataThread();		
				mCopyDataThread.start();
			}  else if (Event == EVENT_PRESTARTLAUNCH) {
			} else if (Event == EVENT_QUITLAUNCH) {
				// Clears the crash flag and stops the download before System.exit, which ends the
				// process without the remaining lifecycle callbacks.
				MainCommon.SetCrashFlag(MainUpdate.this, false);	
				
				if (mUpdateManager != null) {
					mUpdateManager.StopUpdate();
				}
				finish();
				Log.e(TAG,"System.exit");
				UmengBase.getInstance().unPrepareWork();
				System.exit(0);
			}  
			if (Event == EVENT_SHOWDIALOG_INSTALLAPK) {
				ShowInstallApkDialog();
			} else if (Event == EVENT_SHOWDIALOG_APKSIGNERROR) {
				ShowSignatureErrorDialog();
			} else if (Event == EVENT_SHOWDIALOG_RESTARTAPK) {
				ShowRestartApplicationDialog();
			} else if (Event == EVENT_STARTGAME) {
				StartMainActivity();
			} else if (Event == EVENT_CONTINUEREPAIR) {
				mUpdateManager.SelectDownloadTask();
			} else if (Event == EVENT_RESTARTAPK) {
				ReStartAPK();
			} else if (Event == EVENT_INSTALLAPK) {
				// Clearing mDestroyApplication keeps the installer from triggering the process
				// exit in onPause; the installing flag lets onResume start the install again.
				mDestroyApplication = false;
				mDeallingInstallApk = true;
				mUpdateManager.InstallPatchApk();
			} else if (Event == EVENT_UNINSTALLAPK) {
				// Set to true so the pause caused by the system uninstall screen ends the process.
				mDestroyApplication = true;
				Intent uninstall_intent = new Intent();  
				uninstall_intent.setAction(Intent.ACTION_DELETE);  
				uninstall_intent.setData(Uri.parse("package:" + MainUpdate.this.getPackageName()));  
				startActivity(uninstall_intent);  
			} else if (Event == EVENT_COCOS2DAPPINITSUCCESS) {
				Log.e("", "UpdateView nativeSetSystemInfo " + MainCommon.mChannel);
			} else if (Event == EVENT_COCOS2DSCENEINITSUCCESS) {
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_RESUMEREPAIR));
			}			
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG,"MainUpdate onPause");
		MainApplication.mCurrentContext = null;
		
		// The download is stopped on every pause, including the installer hand-off.
		if (mUpdateManager != null) {
			mUpdateManager.StopUpdate();
		}
		
		// Unless the activity handed off to the lobby or installer, leaving the foreground ends
		// the process after clearing the crash flag.
		if (mDestroyApplication) {		
			finish();
			Log.e(TAG,"System.exit");
			MainCommon.SetCrashFlag(this, false);
			UmengBase.getInstance().unPrepareWork();
			System.exit(0);
		}
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"MainUpdate onResume " + mRepairState);
		// After the installer returns control, the install is started again.
		if(mDeallingInstallApk){
			mUpdateManager.InstallPatchApk();
		}
		return;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG,"MainUpdate onStart");
		return;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG,"MainUpdate onStop");
		
		if (mUpdateManager != null) {
			mUpdateManager.StopUpdate();
		}
		
		// While the installer covers it, it stays, so that onResume offers the install again.
		if (!mDeallingInstallApk) {
			finish();
		}
		return;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG,"MainUpdate onDestroy");

		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Consumes every key, including Back, so no default key handling runs on this screen.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {	
		return true;
	}
		
	public String GetDownloadSpeedEx() {
		return "";
	}

	public void copyLibs(){
		// Source is mSDCardPath/PathLevel_GamesData/LIBS_DIR and target is filesDir/LIBS_DIR;
		// nothing is copied unless the source is an existing directory.
		String sourceFn = MainCommon.mSDCardPath + File.separator;
		sourceFn = sourceFn + MainCommon.PathLevel_GamesData + File.separator + MainCommon.LIBS_DIR;
		String targetFn = this.getFilesDir().toString() + File.separator + MainCommon.LIBS_DIR;
		
		File fSrc = new File(sourceFn);
		File fDest = new File(targetFn);
		
		if (fSrc.exists() == false || fSrc.isDirectory() == false) return;
		
		MainCommon.copyDir(fSrc, fDest);
	}
		
	public boolean CheckRepairBroken() {
		Log.e(TAG, "CheckRepairBroken");
		
		boolean bResult = false;
		try {
			// Any exception while reading yields false.
			SharedPreferences setting = getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
			// Reads RepairBroken_FLAG from the config preferences, false when absent;
			// MODE_MULTI_PROCESS makes it reread values another process may have written.
			bResult = setting.getBoolean("RepairBroken_FLAG", false);
		} catch (Exception exp) {
			
		}
		return bResult;
	}
	
	public boolean CheckAppCrash() {
		return MainCommon.GetCrashFlag(this);
	}
		
	public void StartMainActivity() {
		Log.e(TAG,"Update Finish Go Start Lobby");

		// Cleared first so the pause caused by the lobby does not exit the process.
		mDestroyApplication = false;
		MainCommon.StartLobby(this);
	}

	public void ReStartAPK() {
		Log.e(TAG,"Update Finish Go ReStartAPK getApplication()=" + getApplication().toString());
	    MainCommon.RestartLauncher(this);
	}
		
	public void ShowInstallApkDialog() {
		mUpdateView.onShowDialog("InstallApk", MainCommon.GetString("reminder"), MainCommon.GetString("apk_update"), "", "", 
								 				MainCommon.GetString("ok"), MainCommon.GetString("cancel"));
	}
	
	public void ShowRepairFailDialog(String ErrorFile, String Error) {
		Log.e(TAG,"ShowRepairFailDialog error=" + Error);
		
		// info3 carries the failing file name, and btnCancel stays empty in every branch.
		String info1 = ""; String info2 = ""; String info3 = ErrorFile;
		String dialogtype = ""; String btnOk = ""; String btnCancel = "";
		btnOk = MainCommon.GetString("retry");
		
		// Codes are matched case-insensitively as whole strings: NoSpace, InvalidNet and
		// SdcardBusy give a QuitUpdate dialog with a quit button; NetTimeOut, NetReset,
		// FileNotFound, MD5-Invalid and any other code give RetryUpdate with a retry button. For
		// example, error-netreset takes the NetReset branch.
		if (Error.equalsIgnoreCase("Error-NoSpace")) {
			dialogtype = "QuitUpdate";
			info1 = MainCommon.GetString("space_not_enough_to_download_fail");
			info2 = MainCommon.GetString("release_space_to_retry"); 
			btnOk = MainCommon.GetString("quit");
		} else if (Error.equalsIgnoreCase("Error-InvalidNet")) {
			dialogtype = "QuitUpdate";
			info1 = MainCommon.GetString("not_connect_server_to_retry_login");
			info2 = MainCommon.GetString("inconvenience_please_forgive_me");
			btnOk = MainCommon.GetString("quit");
		} else if (Error.equalsIgnoreCase("Error-SdcardBusy")) {
			dialogtype = "QuitUpdate";
			info1 = MainCommon.GetString("device_locked_unable_to_download");
			info2 = MainCommon.GetString("restart_device_to_relogin"); 
			btnOk = MainCommon.GetString("quit");
		} else if (Error.equalsIgnoreCase("Error-NetTimeOut")) {
			dialogtype = "RetryUpdate";
			info1 = MainCommon.GetString("server_response_time_out1");
			info2 = MainCommon.GetString("click_retry_btn");
			btnOk = MainCommon.GetString("retry");
		} else if (Error.equalsIgnoreCase("Error-NetReset")) {
			dialogtype = "RetryUpdate";
			info1 = MainCommon.GetString("network_reset_try_connect_later1"); 
			info2 = MainCommon.GetString("click_retry_btn");
			btnOk = MainCommon.GetString("retry");
		} else if (Error.equalsIgnoreCase("Error-FileNotFound")) {
			dialogtype = "RetryUpdate"; 
			info1 = MainCommon.GetString("file_not_found");
			info2 = MainCommon.GetString("click_retry_btn");
			btnOk = MainCommon.GetString("retry");
		} else if (Error.equalsIgnoreCase("Error-MD5-Invalid")) {
			dialogtype = "RetryUpdate";
			info1 = MainCommon.GetString("md5_check_error"); 
			info2 = MainCommon.GetString("click_retry_btn");
			btnOk = MainCommon.GetString("retry");
		} else {
			dialogtype = "RetryUpdate"; 
			info1 = MainCommon.GetString("unknow_error");
			info2 = MainCommon.GetString("click_retry_btn");
			btnOk = MainCommon.GetString("retry");
		}
				
		// The raw file and error code are also shown as a toast beside the localized dialog.
		MainCommon.ShowToast(this, ErrorFile + " " + Error, true);
		mUpdateView.onShowDialog(dialogtype, MainCommon.GetString("reminder"), info1, info2, info3, btnOk, btnCancel);
		// Only the first failure per instance sends the analytics event, with info2 as its value.
		if(mNeedShowError == false) {
			mNeedShowError = true;
			UmengBase.getInstance().SetUMengEvent("A1_OnFall_Download", info2);
		}		
	}
	
	public void ShowRepairForbiddenDialog(String ErrorFile) {
		String dialogtype = ""; String info3 = ""; String info1; String info2; String btnOk; String btnCancel = "";
		String err1; String err2; String err3;		
		
		// The first three maintenance messages fill the dialog lines; a shorter list leaves the
		// rest empty, so two messages give an empty info3.
		err1 = ((UpdateManager.mMaintainMessageList.size() > 0)) ? UpdateManager.mMaintainMessageList.get(0) : "";
		err2 = ((UpdateManager.mMaintainMessageList.size() > 1)) ? UpdateManager.mMaintainMessageList.get(1) : "";
		err3 = ((UpdateManager.mMaintainMessageList.size() > 2)) ? UpdateManager.mMaintainMessageList.get(2) : "";
		
		dialogtype = "QuitUpdate";
		info1 = err1;
		info2 = err2;
		info3 = err3;
		btnOk = MainCommon.GetString("quit");
		
		mUpdateView.onShowDialog(dialogtype, MainCommon.GetString("reminder"), info1, info2, info3, btnOk, btnCancel);
	}
		 
	public void ShowRestartApplicationDialog() {
		 mUpdateView.onShowDialog("RestartApplication", MainCommon.GetString("reminder"), MainCommon.GetString("dear_user"), MainCommon.GetString("new_game_updated_to_restart1"), 
				 			MainCommon.GetString("new_game_updated_to_restart2"), MainCommon.GetString("restart_loagin"), ""); 
	 }

	 public void ShowSignatureErrorDialog() {
		 mUpdateView.onShowDialog("SignatureError", MainCommon.GetString("reminder"), MainCommon.GetString("dear_user"), MainCommon.GetString("error_signature_1"), 
				 				MainCommon.GetString("error_signature_2"), MainCommon.GetString("ok"), ""); 
	 }	
	 	 
	@Override
	public void onNotifyDownloadFail(String TaskName, int speed, String ErrorFile, String Error) {
		Log.e(TAG,"onNotifyDownloadFail " + TaskName + ", ErrorFile=" + ErrorFile + ", Error=" + Error);
				
		// Uses contains rather than equals, so any error text holding the maintenance marker takes
		// the forbidden path.
		if (Error.contains("Error-Forbidden-Maintain")) {
			ShowRepairForbiddenDialog(ErrorFile);
		} else {
			ShowRepairFailDialog(ErrorFile, Error);
		}
						
		if (TaskName.equalsIgnoreCase("TaskGame")) {
			// Integer division truncates: a speed of 5000 is recorded as 4.
			UmengBase.getInstance().setQosDownloadSpeed10(speed/1024); //下载结束后再记录下载的速率
		}
	}

	@Override
	public void onNotifyDownloadSuccess(String TaskName, int speed) {
		// Success of TaskConfig, or any success while mInterruptOnWarning is set, only logs.
		if (!TaskName.equalsIgnoreCase("TaskConfig")
				&& !mInterruptOnWarning) {
			// Shows the task at 100 percent, then queues EVENT_REPAIRSUCCESS 200 ms later instead
			// of at once.
			mUpdateView.onPlayUpdateView(TaskName, "", "0", 0, 100, speed);	
			
			Message msg = mHandler.obtainMessage();
			msg.what = EVENT_REPAIRSUCCESS;
			mHandler.sendMessageDelayed(msg, 200);
			
			if (TaskName.equalsIgnoreCase("TaskGame")) {
				UmengBase.getInstance().setQosDownloadSpeed10(speed/1024); //下载结束后再记录下载的速率
			}
			
			UmengBase.getInstance().setFinishedDownload(UmengBase.getInstance().app, "");
		}
		Log.e(TAG,"onNotifyDownloadSuccess " + TaskName + ", Interrupt On Warning=" + mInterruptOnWarning);
	}

	@Override
	public void onNotifyDownloadReady(String TaskName, boolean bNeedDownload, int needDownloadSize, int percent) {
		Log.e(TAG,"onNotifyDownloadReady " + TaskName);
		
		// Checked in order: a TaskGame with a pending patch APK goes straight to the copy step;
		// TaskConfig shows update_config.xml at 1 percent; otherwise a needed download is shown
		// and started, and with nothing to download the game starts.
		if (mUpdateManager.CheckNewPatchApk() > 0 && TaskName.equalsIgnoreCase("TaskGame")) {
			Message msg = mHandler.obtainMessage();
			msg.what = EVENT_REPAIRSUCCESS;
			mHandler.sendMessage(msg);
		} else if (TaskName.equalsIgnoreCase("TaskConfig")) {
			mUpdateView.onPlayUpdateView(UpdateView.LobbyName, "update_config.xml", "0", 0, 1, 0);
		} else if (bNeedDownload) {			
			mUpdateView.onPlayUpdateView(TaskName, "ready signal", "", needDownloadSize, percent, 0);
			mUpdateManager.StartUpdate();
		} else {
			mHandler.sendEmptyMessage(EVENT_STARTGAME);
		}
		
		// Runs after whichever branch above ran; once the FirstStartDownload flag is cleared,
		// later starts report StartDownloadNotFirst.
		if (bNeedDownload) {
			if (MainCommon.GetFirstRun(this, "FirstStartDownload")) {
				MainCommon.ClearFirstRun(this, "FirstStartDownload");
				UmengBase.getInstance().SetUMengEvent("DownloadState", "StartDownloadIsFirst");
			} else {
				UmengBase.getInstance().SetUMengEvent("DownloadState", "StartDownloadNotFirst");
			}
		}
	}

	@Override
	public void onNotifyDownloadProgress(String TaskName, String currentFile, int needDownloadSize, int percent, int speed) {
		mUpdateView.onPlayUpdateView(TaskName, currentFile, "0", needDownloadSize, percent, speed);
		Log.e(TAG,"onNotifyDownloadProgress " + TaskName + " nowfile=" + currentFile + " needsize=" + needDownloadSize + " per=" + percent + " speed=" + speed);
	}

	@Override
	public void onNotifyDownloadWarning(String TaskName, String warning) {	
		// Warnings only show a toast; this method does not interrupt the download.
		MainCommon.ShowToast(this, warning, true);
	}
	
	/**
	 * Runs on a worker thread, so it does not touch the view; each outcome is posted to mHandler.
	 */
	public class CopyDataThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG,"CopyDataThread start");
			if (mUpdateManager == null) return;
			
			// The patch-APK check runs before game data is moved; a result of 1 or 2 picks the
			// install or signature-error dialog.
			int result = mUpdateManager.CheckNewPatchApk();
			MainCommon.moveGamesData(MainUpdate.this);
			
			// A needed restart wins over any APK result; after that, a finished TaskGame starts
			// the game and any other task continues with the next download. With no current task
			// and no APK result, nothing is posted.
			if (mUpdateManager.mCurrentUpdateTask != null && mUpdateManager.mCurrentUpdateTask.mNeedRestartApplication) {
				mHandler.sendEmptyMessage(EVENT_SHOWDIALOG_RESTARTAPK);	
			} else if (result == 1) {
				mHandler.sendEmptyMessage(EVENT_SHOWDIALOG_INSTALLAPK);	
			} else if (result == 2) {
				mHandler.sendEmptyMessage(EVENT_SHOWDIALOG_APKSIGNERROR);	
			} else if (mUpdateManager.mCurrentUpdateTask != null) {
				if (mUpdateManager.mCurrentUpdateTask.mTaskName.equalsIgnoreCase("TaskGame")) {
					mHandler.sendEmptyMessage(EVENT_STARTGAME);	
				}
				else {
					mHandler.sendEmptyMessage(EVENT_CONTINUEREPAIR);	
				}
			}
			Log.e(TAG,"CopyDataThread end");
		}
	}
}
