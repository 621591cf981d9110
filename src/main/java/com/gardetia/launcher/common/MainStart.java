/*
 * Launch activity that prepares the device before anything else runs. It fixes the window to
 * landscape with the screen kept on and prepares UmengBase. It copies the Asset2 assets, and the
 * host list if absent, into internal storage, then loads settings and builds the launch config. It
 * then either goes straight to the lobby or hands the screen to a LogoView, forwarding pause and
 * resume to it, and finishes itself on its first pause.
 */
package com.gardetia.launcher.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class MainStart extends Activity {

	private static final String TAG = "MainStart";
	
	LogoView mLogoView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags and the no-title feature are set before super.onCreate, since
		// requestWindowFeature must come before any content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		
		super.onCreate(savedInstanceState);
		Log.e(TAG,"MainStart onCreate");
		
		try
		{
			// 友盟初始化
			MainApplication.mUmengBase = UmengBase.getInstance();
			MainApplication.mUmengBase.prepareWork(getApplicationContext());
			
			ApplicationInfo aInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			ApplicationInfo aInfo2 = this.getApplicationInfo();
			Log.e("", "nativeLibraryDir = " + aInfo.nativeLibraryDir);
			Log.e("", "nativeLibraryDir2 = " + aInfo2.nativeLibraryDir);
		}
		catch(PackageManager.NameNotFoundException e)
		{			
		}
						
		// Runs on every launch, not only the first.
		MainCommon.copyAssetsDir(this, "Asset2", this.getFilesDir().getAbsolutePath());
		// The host list names the update server; it is needed before UpdateManager is created.
		if(!new File(this.getFilesDir(), UpdateManager.HostListXml).exists())
		{
			MainCommon.copyHostAssetData(this, UpdateManager.HostListXml, this.getFilesDir().getAbsolutePath());
		}
		
		MainCommon.loadSetting(this);
		// Set here and cleared again in onPause.
		MainApplication.mCurrentContext = this;
		
		LaunchConfig.CreateLaunchConfig(this);
		
		// 在IgnoreUpdate的情况下，直接启动大厅 
		// The logo is skipped only when the restart flag is set and IgnoreUpdate is exactly "1".
		if(LaunchConfig.bRestartAPK && LaunchConfig.GetLaunchConfigValue("IgnoreUpdate").equals("1"))
		{
			MainCommon.StartLobby(this);
		}
		else
		{
			// mLogoView stays null on the lobby path, which is why onPause and onResume test it
			// before forwarding.
			mLogoView = new LogoView(this);
			mLogoView.onCreate(savedInstanceState);
		}								
		
		return;
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG,"MainStart onStart");
		return;
	}


	@Override
	protected void onPause() {
		super.onPause();
		MainApplication.mCurrentContext = null;
		
		if(mLogoView != null)
		{
			mLogoView.onPause();
		}
		
		// The activity ends on its first pause, so it is not kept behind whatever screen takes
		// over.
		finish();	
	}



	@Override
	protected void onResume() {
		super.onResume();	
		
		if(mLogoView != null)
		{
			mLogoView.onResume();
		}		
	}



	@Override
	protected void onStop() {
		super.onStop();		
		return;
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();	
		return;
	}
	

}
