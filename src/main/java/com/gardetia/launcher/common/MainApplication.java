/*
 * Application object that, in the main process only, listens for the system close-dialogs
 * broadcast, the app's own GameStateAction broadcast and a TV panel event. GameStateAction
 * broadcasts, such as the one LogoView sends in onResume, record the current stage in mGameState.
 * A home-key press or a panel event clears the crash flag and records an abort event for the logo
 * or update stage. It then calls unPrepareWork on the static mUmengBase, finishes mCurrentContext
 * when set, and ends the process.
 */
package com.gardetia.launcher.common;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    /**
     * Static; the receiver calls unPrepareWork on it, while the abort events go through
     * UmengBase.getInstance() instead.
     */
    public static UmengBase mUmengBase = null;
    public static Activity mCurrentContext = null;
    /**
     * Last stage named by a GameStateAction broadcast. It stays null until the first one arrives,
     * and no abort event is recorded while it is null.
     */
    public String mGameState;
    
    @Override  
    public void onCreate() {  
            super.onCreate();
            
            String processname = MainCommon.getProcessName(this, android.os.Process.myPid());
            Log.e(TAG, "MainApplication start processname="+processname);
            // Compares the process name with the package name, so other processes of the app
            // register no receiver.
            if(processname.equalsIgnoreCase(this.getPackageName()))
            {
		        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		        filter.addAction("GameStateAction");
		        filter.addAction("com.jamdeo.tv.policy.PANEL_EVENT");
		        registerReceiver(mHomeKeyEventReceiver, filter);
            }
    }  
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    }
    
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver()
    {
        // Values of the reason extra on ACTION_CLOSE_SYSTEM_DIALOGS. Only homekey acts below;
        // recentapps is matched and ignored.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey"; // home
        String SYSTEM_HOME_KEY_LONG = "recentapps"; // long home
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) 
			{
				final String reason = intent.getStringExtra(SYSTEM_REASON);
				Log.e(TAG, "SYSTEM_HOME_KEY PRESS reason="+reason);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY))
				{
					MainCommon.SetCrashFlag(MainApplication.this, false);
					if(mGameState != null)
		        	{
		        		
		        		if(mGameState.equalsIgnoreCase("GameStateAction_Logo"))
		        		{
		        			UmengBase.getInstance().SetUMengEvent("A1_Aborted_Logo", "");
		        			Log.e(TAG, "Home Event GameStateAction = "+mGameState);
		        		}
		        		else if(mGameState.equalsIgnoreCase("GameStateAction_Update"))
		        		{
		        			UmengBase.getInstance().SetUMengEvent("A1_Aborted_Download", "");
		        			Log.e(TAG, "Home Event GameStateAction = " + mGameState);
		        		}
		        	}
					mUmengBase.unPrepareWork();
					Log.e(TAG, "serviceIntent" + reason);
					Intent serviceIntent = new Intent();
					serviceIntent.setAction("com.gardetia.launcher.common.OpenJiaService");
					serviceIntent.putExtra("SYSTEM_HOME", true);
					sendBroadcast(serviceIntent);
					try
					{
						
						// Exits only when an activity is recorded; otherwise the process keeps
						// running after the home press.
						if(MainApplication.mCurrentContext != null)
						{
							MainApplication.mCurrentContext.finish();
							Log.e(TAG, "MainApplication.mCurrentContext.finish()");
							System.exit(0);
						}
					}
					catch(Exception e)
					{
						
					}
				}
				else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG))
				{
				}
			}
			else if(action.equalsIgnoreCase("GameStateAction"))
			{
				mGameState = intent.getStringExtra("GameStateAction");
				Log.e(TAG,"GameStateAction = "+mGameState);
			}
			else if (intent.getAction().equals("com.jamdeo.tv.policy.PANEL_EVENT"))
			{
				// Same steps as the home branch, except that no broadcast is sent and System.exit
				// runs even when mCurrentContext is null.
				Log.e(TAG, "SYSTEM_HOME_KEY PRESS hisense");
				try
				{
					MainCommon.SetCrashFlag(MainApplication.this, false);
					if(mGameState != null)
		        	{
		        		
		        		if(mGameState.equalsIgnoreCase("GameStateAction_Logo"))
		        		{
		        			UmengBase.getInstance().SetUMengEvent("A1_Aborted_Logo", "");
		        			Log.e(TAG, "Home Event GameStateAction = "+mGameState);
		        		}
		        		else if(mGameState.equalsIgnoreCase("GameStateAction_Update"))
		        		{
		        			UmengBase.getInstance().SetUMengEvent("A1_Aborted_Download", "");
		        			Log.e(TAG, "Home Event GameStateAction = " + mGameState);
		        		}
		        	}
					mUmengBase.unPrepareWork();
					if(MainApplication.mCurrentContext != null)
					{
						MainApplication.mCurrentContext.finish();
					}
					System.exit(0);
				}
				catch(Exception e)
				{
					
				}
			}
		}
    	
    };
}
