/*
 * Shows the launcher's startup logo while the update check runs, then passes control to the update
 * screen or the lobby. The constructor sets up the surface callback, derives a 16:9 screen rect
 * from the display width and starts UpdateManager. After the crash and build-type dialogs,
 * StartView builds the frame. It holds either this surface, which plays LogoMovie2.mp4 once the
 * surface exists, or a fading bitmap. Both paths end by posting the same two handler messages,
 * which add the version-check text and register this view as the update listener. The listener
 * callbacks then call PostLogoFinish, and onPause exits the process unless PostLogoFinish has
 * already cleared mDestroyApplication.
 */
package com.gardetia.launcher.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetia.launcher.common.UpdateManager.UpdateNotifyListner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LogoView extends SurfaceView implements SurfaceHolder.Callback, OnPreparedListener, OnCompletionListener, OnErrorListener,UpdateNotifyListner
{
	private static final String TAG = "FloatMovieViewBase";
    //----------------------------------------------------------------------------------------
    //	Constant
    //----------------------------------------------------------------------------------------
    static final int OriginalWidth = 1280;
    static final int OriginalHeight = 720;
    /**
     * Message codes for mHandler. Every place that sends them sends TIMEOUT and then FINISH, one
     * after the other.
     */
    static final int EVENT_LOGO_SHOWTIMEOUT = 100;
    static final int EVENT_LOGO_FINISH = 101;
    //----------------------------------------------------------------------------------------
    //	Data Member
    //----------------------------------------------------------------------------------------
    Activity mOwnerContext;
    /**
     * Built and set as the activity content by StartView. ShowTimeoutView adds its text to it, so
     * StartView must have run first.
     */
    FrameLayout mFrameLayout;
	TextView mVersionText;
    
    //initShowLog()
  	Paint mPaint;
  	/**
  	 * Loaded by initShowLog. It is null when the file can't be found or decoded, and the ImageView
  	 * then shows nothing.
  	 */
  	Bitmap mBitmap_gardetia;
    Rect mjiajiaSrc;
    Rect mjiajiaDst;
    int mCurrentLogoMovieIndex = 1;


   
    // Logo animation
	public static Rect mScreenRect = new Rect(0, 0, 0, 0);
	public Rect mClipRect = new Rect(0, 0, 0, 0);
	
	// movie playback
	static String mPerfixMovieName = "LogoMovie";
	/**
	 * Created lazily by PlayLogoMovie. FinishLogo, onError and onCompletion each release it and
	 * set it to null.
	 */
	MediaPlayer mMediaPlayer;
	public SurfaceHolder mSurfaceHolder;
	/**
	 * True until PostLogoFinish runs. While it is true, onPause ends the whole process.
	 */
	boolean mDestroyApplication = true;
	
	/**
	 * Static, so it outlives this instance: once it is 1, StartView builds nothing in any later
	 * LogoView in the same process.
	 */
	static private int nAdd=0;
	/**
	 * Guarded by this view's monitor. FinishLogo sets it, and PostLogoFinish reads it through
	 * IsFinishLogo so that it launches nothing after a finish.
	 */
	boolean mFinish = false;
	boolean mHasPlayLogo = false;
	/**
	 * Obtained in StartLogo. The Repair button of the crash dialog replaces it with a fresh
	 * singleton.
	 */
	UpdateManager mUpdateManager;
	
	 /**
	  * Created at most once, by ShowTimeoutView.
	  */
	 TextView mTimeoutText;
	public Handler mOwnerHandler;
	
	/**
	 * Bound to the looper of the thread that constructs the view, so both messages are handled
	 * there, whichever callback posted them.
	 */
	private Handler mHandler = new Handler()
    {

    	public void handleMessage(Message msg)
    	{
			if(msg.what == EVENT_LOGO_SHOWTIMEOUT)
			{
				ShowTimeoutView();
			}
			else if(msg.what == EVENT_LOGO_FINISH)
			{
				// finish loading
	    		if(mUpdateManager != null)
	    		mUpdateManager.RegisterUpdateListner(LogoView.this);
			}
			
    	}
    };
    
    
    
	public LogoView(Activity context) 
    {
		super(context);
		this.setFocusable(false);
		this.setClickable(false);
		mOwnerContext = context;
		StartLogo();
	}
   
	public void StartLogo()
	{
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
    	mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	// mScreenRect is static, so each new LogoView overwrites it for every instance.
    	mScreenRect.right = mOwnerContext.getResources().getDisplayMetrics().widthPixels;
		// Height is derived from the width at 16:9, not read from the display. For example, a
		// width of 1920 gives 1920*9/16 = 1080.
		mScreenRect.bottom = mScreenRect.right * 9/16; 
		mUpdateManager = UpdateManager.GetInstance(mOwnerContext);
		// The update check starts at construction, before any dialog or logo is shown.
		mUpdateManager.StartUpdate();
	}
	
	public void FinishLogo()
	{
		// Setting the flag under the lock makes any later PostLogoFinish call skip launching a
		// screen.
		synchronized(LogoView.this)
		{
			mFinish = true;
		}
		if(mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public boolean IsFinishLogo()
	{
		synchronized(LogoView.this)
		{
			return mFinish;
		}
	}
	/**
	 * A positive CommonVersion extra is joined to versionCode, so extra 3 with versionCode 15
	 * gives "3.15"; otherwise versionName is used. Either value is also stored in
	 * MainCommon.mVersion. A null package info or any exception returns "0.0" and stores nothing.
	 */
	private String GetVersionText()
	{
		try
		{
			final PackageInfo pi = mOwnerContext.getPackageManager().getPackageInfo(mOwnerContext.getPackageName(), 0);
			if( mOwnerContext != null && pi != null)
			{
				if((mOwnerContext.getIntent() != null) && mOwnerContext.getIntent().getIntExtra("CommonVersion", 0) > 0)
				{
					final int ver1 = mOwnerContext.getIntent().getIntExtra("CommonVersion", 0);
					final int ver2 = pi.versionCode;
					MainCommon.mVersion = ver1+"."+ver2;
					return ver1+"."+ver2; 
				}
				else
				{
					final String ver = pi.versionName;
					MainCommon.mVersion = ver;
					return ver;
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "0.0";
	}
    /**
     * Builds the screen only while nAdd is not positive, so a repeat call from any dialog path
     * does nothing after the first.
     */
    public void StartView()
    {
		if(nAdd<=0)
		{
			// Runs on both paths. The bitmap branch below sizes its ImageView from the mjiajiaDst
			// computed here.
			initShowLog();
			mFrameLayout=new FrameLayout(mOwnerContext);
			
			mVersionText = new TextView(mOwnerContext);
			mVersionText.setTextColor(Color.WHITE);
			mVersionText.setText(GetVersionText());
			mVersionText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			
			Log.e("FloatMovieViewBase", "addView textview");
    		nAdd=1;	
			
    		//如果没有视频开机动画资源
    		//创建加加动画
    		if(FindLogoMovie(2))
    		{
    			// On the movie path this surface is the only visual; playback starts in
    			// surfaceCreated once the view is attached to the window.
    			mFrameLayout.addView(this);
    		}
    		else
    		{
		        //mImageBG
		        ImageView mImageBG = new ImageView(mOwnerContext);
		        mImageBG.setBackgroundColor(Color.BLACK);
		        
		        //mImageLogo
		        ImageView mImageLogo = new ImageView(mOwnerContext);
		        mImageLogo.setImageBitmap(mBitmap_gardetia);
		        // Centres the logo at the scaled size; an empty mjiajiaSrc gives a 0x0 view.
		        FrameLayout.LayoutParams params_Logo = new FrameLayout.LayoutParams( mjiajiaDst.width(), mjiajiaDst.height(), Gravity.CENTER);
		        mImageLogo.setLayoutParams(params_Logo);
		        
		        //addView
		        mFrameLayout.addView(mImageBG);
		        mFrameLayout.addView(mImageLogo);
		        
		        //透明度渐变动画
				 AlphaAnimation mimageAnime = new AlphaAnimation(0.0f,1.0f); 
				 // A 3000 ms fade from transparent to opaque; fillAfter keeps the logo opaque once
				 // it ends.
				 mimageAnime.setDuration(3000);
				 mimageAnime.setFillAfter(true);
				 mimageAnime.setAnimationListener(new AnimationListener()
				 {
					@Override
					public void onAnimationEnd(Animation animation) {
									// Same pair that onCompletion and onError send, so both kinds
									// of logo lead to the same next step.
									mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_SHOWTIMEOUT));
									mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_FINISH));
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				 });
				 mImageLogo.startAnimation(mimageAnime);
    		}
    		
    		// Added last, so it draws above the other children of the frame.
    		mFrameLayout.addView(mVersionText);
    		mOwnerContext.setContentView(mFrameLayout);
		}
    }
	/**
	 * Starts the dialog chain: crash dialog, then build-type notice, then StartView.
	 */
	public void onCreate(Bundle savedInstanceState) 
    {
		Log.e("FloatMovieViewBase", "++ ON CREATE ++");
		CheckCrashDialog();	
    }

	public void CheckCrashDialog()
	{
		boolean bcrash = MainCommon.GetCrashFlag(mOwnerContext);
		Log.e("FloatMovieViewBase", "CheckCrashDialog "+bcrash);
    	
		if(bcrash)
		{
			// Shown only when the previous run did not clear the crash flag. "Repair" recreates
			// the UpdateManager singleton and starts its check again; both buttons continue to
			// CheckDebugVersion.
			AlertDialog alertDialog = new AlertDialog.Builder(mOwnerContext)
            .setCancelable(false)
			.setTitle("")
            .setMessage(MainCommon.GetString("non_normal_exit_is_repaired"))
            .setPositiveButton(MainCommon.GetString("repair_data")
                    ,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	UpdateManager.DeleteInstance();
            		mUpdateManager = UpdateManager.GetInstance(mOwnerContext);
            		mUpdateManager.StartUpdate();
                	CheckDebugVersion();
                }}
            )
            .setNegativeButton(MainCommon.GetString("start_games")
                    ,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	CheckDebugVersion();

        }})
            .create();
			alertDialog.show();
		}
		else
		{
			CheckDebugVersion();
		}
	}
	
	/**
	 * develop and test configs show a blocking notice whose OK button calls StartView. Any other
	 * value calls StartView at once, and so does a failure to show the dialog, so the logo still
	 * appears.
	 */
	public void CheckDebugVersion()
	{
		String validmsg = null;
		if(UpdateManager.UpdateConfigType.equalsIgnoreCase("develop"))
		{
			validmsg = MainCommon.GetString("develop_version");
		}
		else if(UpdateManager.UpdateConfigType.equalsIgnoreCase("test"))
		{
			validmsg = MainCommon.GetString("test_version");
		}
		if(validmsg != null)
		{
			AlertDialog alertDialog;
			try
			{
				alertDialog = new AlertDialog.Builder(mOwnerContext)
		            .setCancelable(false)
		            .setTitle("")
		            .setMessage(validmsg)
		            .setPositiveButton("ok",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	dialog.dismiss();
		                	StartView();
		        }})
		        .create();
				alertDialog.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				StartView();
			}
		}
		else
		{
			StartView();
		}
	}
    
    /**
     * A pause before PostLogoFinish, such as the user leaving during the logo, releases the player
     * and ends the process. After PostLogoFinish it only releases the player, and FinishLogo's
     * flag stops any later launch.
     */
    public void onPause()
    {
    	Log.e("FloatMovieViewBase", "++ ON onPause ++");
    	FinishLogo();
    	if(mDestroyApplication)
    	{
    		Log.e("FloatMovieViewBase", "System.exit");
    		// Clears the flag that CheckCrashDialog reads through MainCommon.GetCrashFlag before
    		// the process exits.
    		MainCommon.SetCrashFlag(mOwnerContext,false);
    		UmengBase.getInstance().unPrepareWork();
    		System.exit(0);
    		
    	}
    }
    
    public void onResume()
    {
    	Log.e("FloatMovieViewBase", "++ ON onResume ++");
    	
        {
	        // Reports the logo stage to MainApplication's receiver, which keeps the extra in
	        // mGameState to choose the abort event on a home press.
	        Intent intent = new Intent();
	        intent.setAction("GameStateAction");
	        intent.putExtra("GameStateAction", "GameStateAction_Logo");
	        mOwnerContext.sendBroadcast(intent);
        }
        // Analytics failures are swallowed so they can't interrupt onResume.
        try
	    {
        	System.out.println("UMengA1_Logo");
        	UmengBase.getInstance().SetUMengEvent("A1_OnStart_Logo", "Logo");
        	System.out.println("UMengA1==OnEvent(A1_OnStart_Logo,Logo)");
	    }
	    catch (Exception e)
        {
        }
    }
    public void initShowLog()
    {
        mPaint = new Paint();
		mBitmap_gardetia = CreateBitmap(mOwnerContext,"jiajialog.jpg");

        // A picture that is missing or can't be decoded leaves the logo empty.
        mjiajiaSrc = mBitmap_gardetia == null ? new Rect() : new Rect(0, 0, mBitmap_gardetia.getWidth(), mBitmap_gardetia.getHeight());
        // Scales the bitmap relative to the 1280x720 design size. For example, a 640x360 image on
        // a 1920x1080 screen becomes 960x540, centred at offset (480,270). It needs mScreenRect
        // from StartLogo.
        mjiajiaDst = new Rect(0, 0, mScreenRect.width()*mjiajiaSrc.width()/OriginalWidth, mScreenRect.height()*mjiajiaSrc.height()/OriginalHeight);
        mjiajiaDst.offsetTo((mScreenRect.width()-mjiajiaDst.width())/2, (mScreenRect.height()-mjiajiaDst.height())/2);

    }
    /**
     * mDestroyApplication is cleared before anything else, so the pause caused by starting the
     * next activity does not exit the process. After FinishLogo nothing is launched, and a
     * nextAction other than StartUpdate or StartGame (ignoring case) only records the analytics
     * event.
     */
    public void PostLogoFinish(String nextAction)
    {
    	//finish
    	mDestroyApplication = false;
    	Log.e("FloatMovieViewBase", "PostLogoFinish "+nextAction);
    	if(!IsFinishLogo())
    	{
	    	try
		    {
	    		
	        	UmengBase.getInstance().SetUMengEvent("A1_OnFinished_Logo", "Logo");
	        	System.out.println("UMengA1==OnEvent(A1_OnFinished_Logo,Logo)");
		    }
		    catch (Exception e)
	        {
	        }
    		if(nextAction.equalsIgnoreCase("StartUpdate"))
	    	{
	    		Log.e("FloatMovieViewBase", "PostLogoFinish start MainUpdate");
	    		MainCommon.StartUpdate(mOwnerContext);
	    	}
	    	else if(nextAction.equalsIgnoreCase("StartGame"))
	    	{
	    		Log.e("FloatMovieViewBase", "PostLogoFinish Start Lobby");
	    		MainCommon.StartLobby(mOwnerContext);
	    	}
    	}
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
	}
    
    @Override
	public void surfaceCreated(SurfaceHolder holder) 
    {
    	// Reached only on the movie path, because the bitmap path never adds this view to a
    	// window.
    	if(PlayLogoMovie(2))
    	{
    		Log.e("debug", ">>>play moivemovie");
    	}
	}
    
    /**
     * True only when the patch directory under the app's files dir exists and holds exactly two
     * entries whose names contain LogoMovie. One, three or none give false.
     */
    public boolean isMovieExist(){
		boolean result=false;
    	
    	File baseFile=mOwnerContext.getFilesDir();
    	File file=new File(baseFile,MainCommon.PATCH_DIR);
    	if(file.exists()){
    		File[] allFiles=file.listFiles();
    		int movieNum=0;
    		for(File f:allFiles){
    			if(f.getName().contains(mPerfixMovieName)){
    				movieNum++;
    			}
    		}
    		
    		if(movieNum == 2){
    			result=true;
    		}
    	}
    	
    	return result;
    }
    
    
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	Log.e("", "logoView surfaceDestroyed");
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
    // for mp4 Logo Animation
	/////////////////////////////////////////////////////////////////////////////////////////
	public boolean FindLogoMovie(int index) 
	{
		// Only checks that the resolved path exists; the file is not opened. For example, index 2
		// looks up LogoMovie2.mp4.
		boolean result = false;
		String MovieName = mPerfixMovieName+index+".mp4";
		String MoviePath = MainCommon.SearchGardetiaResourceFilePath(mOwnerContext, MovieName);
		if(MoviePath != null)
		{
			File file = new File(MoviePath);
			if(file.exists())
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true once asynchronous preparation has started, not after playback; playback begins
	 * in onPrepared. Any exception is printed and gives false.
	 */
	public boolean PlayLogoMovie(int index)
	{
		boolean result = false;
		try 
		{
			mCurrentLogoMovieIndex = index;
			
			String MovieName = mPerfixMovieName+index+".mp4";
			String MoviePath = MainCommon.SearchGardetiaResourceFilePath(mOwnerContext, MovieName);
			Log.e(TAG, "PlayLogoMovie start "+MoviePath);
			if(MoviePath != null)
			{
				File file = new File(MoviePath);
				if(file.exists())
				{
					// A player nulled by FinishLogo, onError or onCompletion is replaced by a new
					// one here.
					if (mMediaPlayer == null)
					{  
						mMediaPlayer = new MediaPlayer();  
				    }
					mMediaPlayer.setOnPreparedListener(this);
			        mMediaPlayer.setOnCompletionListener(this);
			        mMediaPlayer.setOnErrorListener(this);
			        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
			        mMediaPlayer.setDataSource(file.getPath());
			        // Needs the holder from StartLogo and a surface that already exists, which
			        // calling this from surfaceCreated provides.
			        mMediaPlayer.setDisplay(mSurfaceHolder);
			        mMediaPlayer.prepareAsync();
			        
			        // Logged before preparation finishes, when MediaPlayer normally reports a
			        // video size of 0.
			        Log.e("", "movie width="+ mMediaPlayer.getVideoWidth() + " height="+mMediaPlayer.getVideoHeight() + " screen width="+mScreenRect.width() + " height="+mScreenRect.height());
			        result = true;
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
    }
	
	@Override
    public void onPrepared(MediaPlayer mp) 
	{
		// Uses the field rather than mp. If FinishLogo has already nulled it, the exception is
		// caught and printed.
		try
		{
			Log.e("", "MediaPlayer onPrepared");
			mMediaPlayer.start();
		}			
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
    }
	
	@Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) 
	{
    	Log.e("", "MediaPlayer onError "+what+" "+ extra);
		if(mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = null;
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_SHOWTIMEOUT));
		mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_FINISH));
		// A released player calls no onCompletion any more, though false is returned.
		return false;
	}
	
	@Override
    public void onCompletion(MediaPlayer mp) 
	{
		// The player is released before the messages are posted, so a later FinishLogo finds it
		// null.
		try
		{
			Log.e("", "MediaPlayer Complete");
			if(mMediaPlayer != null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_SHOWTIMEOUT));
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOGO_FINISH));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNotifyDownloadFail(String TaskName, int speed,String ErrorFile, String Error) 
	{
		Log.e(TAG,"onNotifyDownloadFail "+TaskName+", ErrorFile, "+Error);
		// A failed download still leads to the update screen, not the game.
		PostLogoFinish("StartUpdate");
    }
	
	@Override
	public void onNotifyDownloadSuccess(String TaskName, int speed) 
	{
		// Only logs; the next screen is chosen in onNotifyDownloadReady or onNotifyDownloadFail.
		Log.e(TAG,"onNotifyDownloadSuccess "+TaskName);
		
	}

	@Override
	public void onNotifyDownloadReady(String TaskName,boolean bNeedDownload, int needDownloadSize, int percent) 
	{
		Log.e(TAG,"onNotifyDownloadReady "+TaskName);
		// Every branch except the last goes to the update screen. The second test reads as
		// (TaskLaunch and bNeedDownload) or CheckNewPatchApk() > 0, so a positive patch count
		// sends any task other than TaskConfig to update. For example, TaskLaunch with
		// bNeedDownload false and no new patch reaches StartGame.
		if(TaskName.equalsIgnoreCase("TaskConfig"))
    	{
    		PostLogoFinish("StartUpdate");
    	}
    	else if(TaskName.equalsIgnoreCase("TaskLaunch") && bNeedDownload || mUpdateManager.CheckNewPatchApk()>0)
    	{
    		PostLogoFinish("StartUpdate");
    	}
    	else if(bNeedDownload)
		{
    		PostLogoFinish("StartUpdate");
		}
    	else
		{
    		PostLogoFinish("StartGame");
		}
	}
	
	@Override
	public void onNotifyDownloadProgress(String TaskName,String currentFile, int needDownloadSize, int percent, int speed) 
	{
		Log.e(TAG,"onNotifyDownloadProgress "+TaskName);

	}
	
	@Override
	public void onNotifyDownloadWarning(String TaskName,String warning) 
	{
		MainCommon.ShowToast(mOwnerContext,warning, true);
	}
	
	
	
	/**
	 * Returns null when the path can't be resolved, does not exist, is a directory, or can't be
	 * decoded, and on any exception.
	 */
	public Bitmap CreateBitmap(Context context,String filename)
	{
		Bitmap bitmap =null;
		try{
			
			String strFilePath = MainCommon.SearchGardetiaResourceFilePath(context, filename);
	
	    	if(strFilePath != null)
	    	{
		    	File picFile = new File(strFilePath);

		    	if(picFile.exists() && !picFile.isDirectory())
		    	{
			    	InputStream in = new FileInputStream(picFile);
		    		Log.e("","Create Bitmap Logo From "+strFilePath);
		    		bitmap = BitmapFactory.decodeStream(in);
		    		in.close();
		    					    		
		    	}
	    	}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		return bitmap;
	}
	
	
	/**
	 * Replaces the whole activity content, including mFrameLayout, with a centred spinner and a
	 * network-check text at 20 px.
	 */
	public void SetWaittingView() 
	{
		Log.e(TAG, "SetWaittingView");
		try
		{
			LinearLayout layout = new LinearLayout(mOwnerContext);
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			ProgressBar pb = new ProgressBar(mOwnerContext, null, android.R.attr.progressBarStyleLarge);
			TextView tv = new TextView(mOwnerContext);
			tv.setText(MainCommon.GetString("detection_network"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
			tv.setGravity(Gravity.CENTER);
			
			layout.addView(pb);
			layout.addView(tv);
			mOwnerContext.setContentView(layout);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void ShowTimeoutView()
	{
		Log.e(TAG, "ShowTimeoutView");
		try
		{
			// Adds the text once, 100 px above the bottom edge. Later calls find mTimeoutText set
			// and do nothing.
			if(mTimeoutText == null)
			{
				mTimeoutText = new TextView(mOwnerContext);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 0, 100);
				param.gravity = Gravity.BOTTOM | Gravity.CENTER;
				mTimeoutText.setLayoutParams(param);
				mTimeoutText.setTextColor(Color.WHITE);
				mTimeoutText.setText(MainCommon.GetString("check_version"));
				
				mFrameLayout.addView(mTimeoutText);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
