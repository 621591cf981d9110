/*
 * Holds the launcher's shared static state and helpers: choosing a storage root, copying and
 * moving files and assets recursively, loading a string table, keeping flags in SharedPreferences,
 * and sending broadcasts that hand control to other programs. loadSetting ties these together in a
 * fixed order. GetMetaData reads the channel first. ReadUpdateConfig then uses that channel to set
 * the V6 flag and may rebase every data path through SetGameDatabase. Only after that is
 * mSDCardPath chosen and mApkPath derived. The path fields are plain statics, so methods that
 * build paths from them, such as moveGamesData, depend on that sequence having run first.
 */
package com.gardetia.launcher.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainCommon{
	public final static String TAG = "MainCommon";
	
	public static String mChannel = "gardetia";			//友盟渠道标识
	
	public static String GameDataBase = "gardetia_club";	//游戏数据库专属
	/**
	 * This is a relative path, appended under whichever storage root is chosen. The three
	 * PathLevel fields below are derived from it. All four are recomputed by SetGameDatabase,
	 * because these initializers run only once, when the class loads.
	 */
	public static String GamePathRoot = "www.vendor.example" + File.separator + GameDataBase; 
	public static String PathLevel_GamesData = GamePathRoot + File.separator + "GamesData";
	public static String PathLevel_GamesData_Cache = GamePathRoot + File.separator + "GamesData_Cache";
	public static String PathLevel_UserData = GamePathRoot + File.separator + "UserData";
	
	public static String mVersion = "0";
	public static double mDelayTm = 150;
	
	public static String RESOURCE_DIR = "gardetiaResource";			//资源目录
	public static String ENGINE_DIR = "Engine";				//引擎目录
	public static String DEAMON_DIR = "DeamonApp";			//守护程序目录
	public static String UPDATE_DIR = "Update";				//更新程序目录
	public static String LOBBY_DIR = "Lobby";				//旧版大厅目录
	public static String LOBBYV6_DIR = "LobbyV6";			//V6影子大厅目录
	public static String LIBS_DIR = "MyLibs";							//java.Libs目录
	public static String COMMON_DIR = "Common";							//common文件管理目录
	public static String COMMONV6_DIR = "CommonV6";						//默认影子common文件管理目录
	public static String ServiceV6_DIR = "V6Service";						//V6 Service Directory
	public static String MALLS_DIR = "Malls";						//商城模块目录
	public static String PATCH_DIR = "Patch2";						//补丁目录
	public static final String GARDETIA_SO_NAME = "libjiajiaGui.so";
    public final static String mApkName = "gardetia-club-javapatch.apk";
    /**
     * Stays null until the finally block in loadSetting builds it from mSDCardPath.
     */
    public static String mApkPath = null;
	public static String ApkPostFix = "jiajiadexfile";
    /**
     * Stays null until loadSetting selects a root. While it is non-null, the first search loop in
     * loadSetting does not run.
     */
    public static String mSDCardPath = null;
	//get launch parameter
	public static final String LAUNCHCONFIG_FILENAME = "Yundonghui_LaunchConfig.xml";
	//the platform's programs send and receive their bridge broadcasts under this signature permission
	public static final String BROADCAST_PERMISSION = "com.gardetia.launcher.common.permission.BROADCAST";
	
	
	//msg defition
	public static final int HOST_MESSAGE_STARTACTIVITY			= 4097;
	public static final int HOST_MESSAGE_STARTSERVICE			= 4098;
	public static final int HOST_MESSAGE_STOPSERVICE			= 4099;
	public static final int HOST_MESSAGE_SYSTEMEXIT			= 4100;
	public static final int HOST_MESSAGE_RESTARTACTIVITY		= 4101;
	public static final int HOST_MESSAGE_CREATEMOCKACTIVITY	= 4102;
	public static final int HOST_MESSAGE_REFLECTHELPER			= 4352;
	public static final int HOST_MESSAGE_PAYMENTREPLY			= 4353;
	public static final int HOST_MESSAGE_SHOWLOADINGVIEW		= 4354;
	public static final int HOST_MESSAGE_SHOWUPDATEVIEW		= 4355;
	public static final int HOST_MESSAGE_SENDUUIDANDSERVERID	= 4356;
	public static final int HOST_MESSAGE_SENDSELFRANK			= 4357;
	public static final int HOST_MESSAGE_APPLICATIONLIFECYCLE	= 4358;
	public static final int HOST_MESSAGE_UMENG					= 4608;
	
	public static Context mMainActivityContext = null;
 		
 	/**
 	 * Creates only the parent directories of filePath, never filePath itself. For "a/b/c.txt",
 	 * only a/b is made. A path with no parent gives a null parent, and the resulting exception is
 	 * caught and printed.
 	 */
 	synchronized public static void makeDirs(String filePath){	
 		try 
 		{
 			File path = new File(filePath);  
 	        if(! path.getParentFile().exists()) { 	  
 	            path.getParentFile().mkdirs();            
 	        }  			
		} 
 		catch (Exception e) 
		{
			e.printStackTrace();
		}			
	}	
 	
	/**
	 * Recursively mirrors src into dst, creating directories as needed. Each recursive call has
	 * its own try block, so a failure in one child is printed and its siblings are still copied.
	 */
	synchronized public static void copyDir(File src, File dst){
		try
		{
			if(src.isDirectory()) 
			{
				
				if(!dst.exists()) 
				{  
					dst.mkdirs(); 
				} 		
				String[] files = src.list();
				for(String file : files){  
					// 构建源目录的完整路径   
					File srcFile = new File(src, file); 
                    
					// 构建目标目录的完整路径   
					File destFile = new File(dst, file);
					// 递归复制目录   
					copyDir(srcFile, destFile); 	
				}	
			}  
			else 
			{
				
				Log.e("", dst.getPath());
				// FileOutputStream truncates any existing dst, so files that are already there are
				// overwritten rather than merged.
				try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dst))
				{
					byte[] buffer = new byte[1024];
					int len;
					
					while((len = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, len);	
					}
				}
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Moves a tree one file at a time, using renameTo for files and recursing into directories.
	 * Once the children have been handled, the emptied source directory is deleted.
	 */
	synchronized public static void moveDir(File src, File dst){
		if(src == null || dst == null)
		{
			return;
		}
		try
		{
			if(src.isDirectory()) 
			{
				if(!dst.exists()) 
				{ 
					dst.mkdirs(); 
				} 		
				String[] files = src.list();
				for(String file : files){  
					// 构建源目录的完整路径   
					File srcFile = new File(src, file); 
                    
					// 构建目标目录的完整路径   
					File destFile = new File(dst, file);
					// 递归移动目录   
					moveDir(srcFile, destFile); 	
				}				
				// File.delete fails on a non-empty directory. So src is removed only when every
				// child was moved out; otherwise the leftovers stay in place.
				src.delete();			
			}  
			else 
			{
				Log.e("MainCommon", "moveDir " + src + " to " + dst);
				// The boolean returned by renameTo is not checked. A file that cannot be renamed
				// simply stays in src, which then also keeps its parent directory alive at the
				// delete above.
				src.renameTo(dst);
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Merges the GamesData_Cache tree under strRootDir into GamesData, using the current PathLevel
	 * fields. A missing cache does nothing. A cache that is a plain file is deleted instead of
	 * moved.
	 */
	synchronized public static void renameGamesData(String strRootDir)
	{
		try 
		{
			String strDir_Cache = strRootDir + File.separator + PathLevel_GamesData_Cache;
			String strDir = strRootDir + File.separator + PathLevel_GamesData;
			File cacheDirFile = new File(strDir_Cache);
			File dirFile = new File(strDir);	
	        if (cacheDirFile == null || !cacheDirFile.exists())
	        {  
	            return;  
	        }   
	        if (cacheDirFile.isFile()) 
	        {  
	             cacheDirFile.delete();
				 return;
	        }  
			else
			{
				MainCommon.moveDir(cacheDirFile, dirFile); 
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
		
	}

	/**
	 * Relies on loadSetting having set mSDCardPath; the context argument is not used.
	 */
	public static void moveGamesData(Context context)
	{
		Log.e("MainCommon", "moveGamesData to " + mSDCardPath);
		renameGamesData(mSDCardPath);
		Log.e("MainCommon", "moveGamesData end");		
	}
	
	/**
	 * Writes to the same "config" preferences file that holds the first-run flags. commit writes
	 * synchronously, so the value is on disk before the method returns.
	 */
	public static void SetCrashFlag(Context context, boolean bCrash)
	{
		SharedPreferences firstPrefs = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS );
		Editor edit = firstPrefs.edit();		
		edit.putBoolean(CRASH_FLAG, bCrash);
		edit.commit();		
	}
	
	public static final String CRASH_FLAG = "CrashFlag";
	/**
	 * Returns false when the flag was never written.
	 */
	public static boolean GetCrashFlag(Context context)
	{
		boolean bCrashFlag = false;
		SharedPreferences firstPrefs = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS );
		bCrashFlag= firstPrefs.getBoolean(CRASH_FLAG, false);
		
		return bCrashFlag;		
	}
	
	/**
	 * Does nothing beyond loading metadata and strings unless update_config.xml exists and parses.
	 * In that case mSDCardPath and mApkPath keep whatever values they already had.
	 */
	public static void loadSetting(Context context){

		GetMetaData(context);
		LoadStringList(context);
		
		if(ReadUpdateConfig(context))
		{
	        Log.e(TAG, "loadSetting");

	        try 
	        {
	        	int maxIndex = -1;
	        	// The candidate order sets priority: the legacy sdcard mount, then the app's
	        	// internal files directory, then the platform's external storage directory.
	        	Vector<String> v = new Vector<String>();
	        	v.add("/mnt/sdcard");
	        	v.add(MainCommon.getDefaultSDPath(context));
	        	v.add(Environment.getExternalStorageDirectory().getAbsolutePath());
	        	int i;
	        	
	        	// The first candidate that already contains GamePathRoot wins. This lets a root
	        	// chosen in an earlier run be found again, without comparing free space.
	        	for(i = 0; i < v.size() && mSDCardPath == null; ++i)
	        	{
	        		if(CheckStoragePath(v.get(i)))
	        		{
	        			mSDCardPath = v.get(i);
	        			break;
	        		}	        		
	        	}
	        				
				// When no candidate has the folder yet, the folder is created on each one and
				// scored by its free megabytes. mkdirs returns false on failure, which scores 0,
				// and maxSize starts at 0. So a root must have at least 1 MB free to be chosen.
				// For example, scores of 0, 512 and 2048 select index 2.
				if(mSDCardPath == null)
				{
					long maxSize = 0;
					for(i = 0; i < v.size(); ++i)
					{
						long nSize = CreateStoragePathAndGetSize(v.get(i));
						// The comparison is strict, so on a tie the earlier candidate keeps the
						// win.
						if(nSize > maxSize)
						{
							maxSize = nSize;
							maxIndex = i;
							Log.e(TAG, "maxIndex: " + maxIndex + " maxSize: " + maxSize);
						}	
					}
					if(maxIndex != -1)
					{
						mSDCardPath = v.get(maxIndex);
						Log.e(TAG, "Success create path In Setting: " + v.get(maxIndex) + " maxIndex: " + maxIndex);
						for(i = 0; i < v.size(); ++i)
						{
							if(i != maxIndex)
							{
								String strPath = v.get(i) + File.separator + GamePathRoot;
								File delDir = new File(strPath);
								// The scoring above created the folder on every candidate, so
								// the losers' folders are removed again.
								if(delDir.exists()){
									deleteDir(delDir);
								}	
							}
						}
					}
					else
					{
						Log.e(TAG, "Fail create path In Setting: " + maxIndex);
					}			
				}			
	        }
	        catch (Exception e)
	        {
	    		e.printStackTrace();
	    	}
	        finally
	        {
	        	Log.e(TAG, "load SDCardPath from setting = " + mSDCardPath);
				// This runs even if an exception was thrown. mApkPath therefore always becomes
				// <root>/<GamePathRoot>/GamesData/Update/<apk name>, built from whatever
				// mSDCardPath holds at that point.
				mApkPath = mSDCardPath + File.separator + PathLevel_GamesData + File.separator + UPDATE_DIR + File.separator + mApkName;
	        }
		}
	}
	
	/**
	 * A candidate counts only if the game folder beneath it exists as a directory. A plain file
	 * with the same name does not qualify.
	 */
	public static boolean CheckStoragePath(String strPath)
	{
		boolean ret = true;
		String strTarget = strPath + File.separator + GamePathRoot;
		File checkDir = new File(strTarget);
		
		ret = checkDir.exists() && checkDir.isDirectory();
		

		Log.e(TAG, "CheckStoragePath " + strTarget + " " + ret);

		return ret;
	}
	
	/**
	 * Deletes depth-first, so children are removed before their directory. A listFiles result that
	 * is null or empty is treated alike: the directory is deleted directly.
	 */
	public static void deleteDir(File file){
        try {  
			Log.e("", "deleteDir " + file.getAbsolutePath());
            if (file.isFile()) {  
                file.delete();  
                return;  
            }  
            if (file.isDirectory()) {  
				File[] childFile = file.listFiles();  
				if (childFile == null || childFile.length == 0) {  
					file.delete();  
					return;  
				}  
				for (int i = 0; i < childFile.length; i++) {  
					deleteDir(childFile[i]);  
				}
				file.delete();  
            }  
        } catch (Exception e) {
           e.printStackTrace();  
        }  
    }  

	/**
	 * Returns the free space of strPath in MB, but only when this call newly creates the game
	 * folder. An existing folder or a failed mkdirs both yield 0.
	 */
	public static long CreateStoragePathAndGetSize(String strPath)
	{
		long bRet = 0;
		String strTarget = strPath + File.separator + GamePathRoot;
		File checkDir = new File(strTarget);
		
		if(checkDir.mkdirs())
		{
			bRet = getSDAvailableSize(strPath);
		}

		return bRet;
	}
	
	/**
	 * Free space in whole megabytes, rounded down by integer division. For example, 2,000,000
	 * available blocks of 4096 bytes is 8,192,000,000 bytes, which gives 8,000,000 KB and then
	 * 7812 MB. Any exception, such as a path that does not exist, returns 0.
	 */
	@SuppressLint("NewApi") 
	public static long getSDAvailableSize(String path) {  
	    long MEM_UNUSED = 0; 
	    try 
	    {
		    // 得到该路径可使用的大小（位:MB）  
		    StatFs sdcardInfo = new StatFs(path);
		    
		    //Get AvailableBytes
		    if(Build.VERSION.SDK_INT < 18)
		    {	    	
		    	// getAvailableBytes exists only from API 18 on, so older releases multiply the
		    	// block count by the block size instead.
		    	long blockSize = sdcardInfo.getBlockSize();
		    	long availCount = sdcardInfo.getAvailableBlocks();
		    	MEM_UNUSED = availCount * blockSize / 1024 / 1024; 	    	
		    }
		    else 
		    {
		    	MEM_UNUSED = sdcardInfo.getAvailableBytes() / 1024 / 1024;
		    }
	    }
	    catch(Exception e)
	    {
			e.printStackTrace();
	    }
		Log.e(TAG, "getSDAvailableSize " + MEM_UNUSED);
		
	    return MEM_UNUSED;  
	}
	
	/**
	 * Returns false both when creation fails and when the folder already exists, because mkdirs
	 * reports only directories it creates.
	 */
	public static boolean CreateStoragePath(String strPath)
	{
		boolean bRet = false;
		String strTarget = strPath + File.separator + GamePathRoot;
		File checkDir = new File(strTarget);
		bRet = checkDir.mkdirs();
	
		return bRet;
	}
	
	/**
	 * The app's private files directory. loadSetting uses it as the second storage candidate.
	 */
	public static String getDefaultSDPath(Context context)
	{	
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Defaults to true, so a flag that was never cleared reads as a first run. If reading the
	 * preferences throws, the method returns false.
	 */
	public static boolean GetFirstRun(Context context, String Flag)
    {
		boolean bRun = false;
		
		try 
		{
			SharedPreferences firstPrefs = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS );
			bRun = firstPrefs.getBoolean(Flag, true);
		}
		catch(Exception ex){
			
		}
		
		return bRun;
    }
	
	/**
	 * Stores false under Flag, so GetFirstRun returns false for it from then on. Any exception is
	 * swallowed.
	 */
	public static void ClearFirstRun(Context context, String Flag)
    {
		boolean bRun = false;
		
		try 
		{
			SharedPreferences firstPrefs = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS );
			Editor edit = firstPrefs.edit();		
			edit.putBoolean(Flag, bRun);
			edit.commit();
		}
		catch(Exception ex){
			
		}
		
    }
	
	/**
	 * Rebuilds the whole path chain from the new name. Anything derived earlier, such as mApkPath,
	 * is not recomputed here.
	 */
	public static void SetGameDatabase(String strDataBaseName)
	{
		GameDataBase = strDataBaseName;
		GamePathRoot = "www.vendor.example" + File.separator + GameDataBase; 
		PathLevel_GamesData = GamePathRoot + File.separator + "GamesData";
		PathLevel_GamesData_Cache = GamePathRoot + File.separator + "GamesData_Cache";
		PathLevel_UserData = GamePathRoot + File.separator + "UserData";
	}
	
	/**
	 * Two separate try blocks keep a missing UMENG_CHANNEL entry from skipping the LOBBY_DIR
	 * lookup. A null metaData bundle throws inside each block and leaves the defaults unchanged.
	 */
	public static void GetMetaData(Context context)
	{
		try 
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String value = appInfo.metaData.getString("UMENG_CHANNEL");
			Log.e(TAG, "GetMetaData UMENG_CHANNEL = " + value);
			
			if(value!=null)
			{
				mChannel = value;
			}
		} catch (Exception e) {
			e.printStackTrace();					
		}
		
		try 
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);			
		
			String value = appInfo.metaData.getString("LOBBY_DIR");
			Log.e(TAG, "GetMetaData LOBBY_DIR = " + value);
			
			if(value!=null)
			{
				LOBBY_DIR = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies one asset to sSavePath/sFileName, keeping any subfolders in sFileName, so that parent
	 * directory must already exist. Returns false only on an IOException.
	 */
	public static boolean copyAssetData(Context context, String sFileName,
			String sSavePath){
			boolean sResult = true;
			try {
				Log.e(TAG, "copyAssetData " + sFileName + " " + sSavePath);
				try (InputStream myIn = context.getAssets().open(sFileName);
						FileOutputStream myOutput = new FileOutputStream(	
						sSavePath + File.separator + sFileName)) {
					byte[] buffer = new byte[10*1024];
					int length;
					while (((length = myIn.read(buffer)) > 0)) {
						myOutput.write(buffer, 0, length);
					}
				}
			} catch (IOException e) {
				sResult = false;
				e.printStackTrace();
			}
			return sResult;
		}
	
	/**
	 * Same as copyAssetData, but reads from the assets of the application returned by
	 * GetHostApplication.
	 */
	public static boolean copyHostAssetData(Context context, String sFileName,
			String sSavePath){
			boolean sResult = true;
			try {
				Log.e(TAG, "copyHostAssetData " + sFileName + " " + sSavePath);
				try (InputStream myIn = GetHostApplication(context).getAssets().open(sFileName);
						FileOutputStream myOutput = new FileOutputStream(	
						sSavePath + File.separator + sFileName)) {
					byte[] buffer = new byte[10*1024];
					int length;
					while (((length = myIn.read(buffer)) > 0)) {
						myOutput.write(buffer, 0, length);
					}
				}
			} catch (IOException e) {
				sResult = false;
				e.printStackTrace();
			}
			return sResult;
		}
	
	/**
	 * The asset API cannot tell files from folders. So each entry is tried with open: an entry
	 * that opens is copied as a file, and one that throws is treated as a folder and recursed
	 * into. For example, path "a" listing "b.txt" and "c" writes saveDir/a/b.txt and creates
	 * saveDir/a/c.
	 */
	public static void copyAssetsDir(Context context, String path, String saveDir){
			try {
				Log.e(TAG, "copyAssetsDir dirName: " + path);
				
				File f = new File(saveDir + File.separator + path);
				if(!f.exists() || !f.isDirectory()) {
					f.mkdirs();
				}
					
				String filenames[] = context.getAssets().list(path);
				for(String filename : filenames){
					boolean isDirectory = true;
					String path1 = path;
					path1 += File.separator + filename;
					// The dispatch sits in the finally block so it runs on both outcomes of the
					// open attempt.
					try {
						InputStream is = context.getAssets().open(path1);
						is.close();
						isDirectory = false;
					} catch (Exception e) {
						isDirectory = true;
					} finally {
						if (isDirectory) {
							copyAssetsDir(context, path1, saveDir);
						} else {
							copyAssetData(context, path1, saveDir);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	/**
	 * Unlike getSDAvailableSize and GetSDFreeSize, this returns raw bytes, not megabytes. It
	 * returns 0 on any exception.
	 */
	public static long GetSpace(String path){
		long nFree = 0;
		try
		{
			StatFs sf = new StatFs(path);
			long availCount = sf.getAvailableBlocks();
			long blockSize = sf.getBlockSize();
			Log.e("TAG", "GetSpace size :" + path + "/" + availCount * blockSize);
			
			nFree = availCount * blockSize;
		}
		catch(Exception ex)
		{
			
		}
		
		return nFree;
	}
	
	/**
	 * Returns null when the running-process list is null or when no entry matches pid.
	 */
	public static String getProcessName(Context cxt, int pid) {
		String processName = null;
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List < ActivityManager.RunningAppProcessInfo > runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return processName;
			}
			for (ActivityManager.RunningAppProcessInfo procInfo: runningApps) {
				if (procInfo.pid == pid) {
				processName = procInfo.processName;
				return processName;
				}
			}
		return processName;
	}
	
	/**
	 * Returns true only when filesDir/update_config.xml exists and parses without an exception.
	 * Only the direct child elements of the root are examined.
	 */
	public static boolean ReadUpdateConfig(Context context)
	{		
		boolean bRet = false;		
		String ConfigFile = context.getFilesDir().toString() + File.separator + "update_config.xml";
		Log.e(TAG, "ReadUpdateConfig " + ConfigFile);
		try
		{			
			File xmlFile = new File(ConfigFile);
			if(xmlFile != null && xmlFile.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xmlFile);
				
				Element rootNode =  doc.getDocumentElement();
				NodeList Nodes = rootNode.getChildNodes();
								
				for(int i=0;i<Nodes.getLength();i++)
				{
					if(Nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					{
						Element node = (Element)Nodes.item(i);						
						String NodeName = node.getNodeName();
						// DataRootDir rebases every data path. Because loadSetting calls this
						// before choosing the storage root, the root search looks for the new
						// folder name.
						if(NodeName.equalsIgnoreCase("DataRootDir"))
						{
							SetGameDatabase(node.getAttribute("value"));
						}
						else if(NodeName.equalsIgnoreCase(mChannel))
						{
							// This element matches only if its name equals the channel that
							// GetMetaData loaded, compared without regard to case. That is why
							// GetMetaData must run first.
							String ShowSportArea = node.getAttribute("V6");
							if(ShowSportArea != null && ShowSportArea.compareTo("1") == 0)
							{
								mGardetiaV6 = true;
								LaunchConfig.AddLaunchConfig(context, "GameParam", "V6");
							}
							else
							{
								mGardetiaV6 = false;
							}
							Log.e(TAG, "Update ReadUpdateConfig mGardetiaV6=" + mGardetiaV6);
						}
					}
				}
				
				// get from launch config
				String GameParam = LaunchConfig.GetLaunchConfigValue("GameParam");
				// A V6 value stored in the launch config turns the flag on even when the channel
				// element left it false.
				if(GameParam != null && GameParam.equalsIgnoreCase("V6"))
				{
					mGardetiaV6 = true;
				}
				
				bRet = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();	
		}
		
		return bRet;			
	}
	
	/**
	 * Always uses the block-based calculation, whatever the API level. The result is in megabytes
	 * and is 0 on failure.
	 */
	public static long GetSDFreeSize(String strPath)
    { 
		long totalSize = 0;
		
		try 
		{
	        File path = new File(strPath);
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
			totalSize =  availableBlocks * blockSize /1024/1024;			
		}
		catch(Exception e){
			e.printStackTrace();
		}	   
		
		return totalSize;
    } 
		
	/**
	 * Casts context to ContextWrapper and returns the application behind its base context. A
	 * failed cast or null is printed and returns null.
	 */
	public static Application GetHostApplication(Context context)
	{
		Application application = null;
		try 
		{
		    ContextWrapper contextWrapper = (ContextWrapper) context;
		    
		    Context appctx = contextWrapper.getBaseContext().getApplicationContext();      
		    application = (Application)appctx;
		    Log.e(TAG, "getApplication=" + application.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    
		return application;
	}
	
	public static void StartUpdate(Context context)
	{
		Intent intent = new Intent(context, MainUpdate.class);
		context.startActivity(intent);
	}
	
	/**
	 * Tears down the analytics work before broadcasting, and leaves the restart itself to whatever
	 * receives the action.
	 */
	public static void RestartLauncher(Context context)
	{
		UmengBase.getInstance().unPrepareWork();
		
		Intent intent = new Intent();
		intent.setAction("Gardetia_Request_Restart_Application");
		context.sendBroadcast(intent);
	}
	
	/**
	 * The V6 flag is passed along as the StartGardetiaV6 extra, so ReadUpdateConfig must have run
	 * first for it to be set.
	 */
	public static void StartLobby(Context context)
	{
		// Reports the current value of mGardetiaV6, so the lobby sees false until ReadUpdateConfig
		// has set it.
		UmengBase.getInstance().unPrepareWork();
		
		Intent intent = new Intent();
		intent.setAction("Gardetia_Request_Start_Yundonghui");
		intent.putExtra("StartJiajiaV6", isStartGardetiaV6());
		context.sendBroadcast(intent);	
	}
	
	// Update common part
	public static final String GAMESTATEACTION	= "GameStateAction";
	/**
	 * Each state is the common prefix plus a suffix, for example "GameStateAction_Logo".
	 */
	public static final String GAMESTATE_LOGO	= GAMESTATEACTION + "_Logo";
	public static final String GAMESTATE_GAME	= GAMESTATEACTION + "_Game";
	public static final String GAMESTATE_UPDATE	= GAMESTATEACTION + "_Update";	
	
	/**
	 * Filled only by LoadStringList and read through GetString.
	 */
	private static HashMap<String,String> mStringMap = new HashMap<String,String>();
	public static final String BUNDLE_START_TVPAY		=	"com.gardetia.pay_reflect.PayReflect.TVPay"; 
	public static final String BUNDLE_START_JIAJIAPAY	=	"com.gardetia.pay_reflect.PayReflect.GardetiaPay"; 
	public static final String BUNDLE_QUERY_JIAJIAPAYTOKEN	= "com.gardetia.pay_reflect.PayReflect.GardetiaPaytoKen";

	private static void LoadStringList(Context context)
	{
		try 
		{
			// The map is cleared first, so a missing or broken StringList.xml leaves it empty
			// instead of keeping old entries.
			mStringMap.clear();
			
			//====== locate StringList.xml in the resource folders

			String strFullFileName = MainCommon.SearchGardetiaResourceFilePath(context, "StringList.xml");
			
			
			// A null search result makes this constructor throw. The catch block below then leaves
			// the map empty.
			File xmlFile = new File(strFullFileName);

			Log.e(TAG, "LoadStringList : " + strFullFileName.toString());
		
		      if(xmlFile != null && xmlFile.exists() && !xmlFile.isDirectory())
		      {
		        FileInputStream fileis = new FileInputStream(xmlFile);
		        //Get an Document-Object
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document doc;
		        try {
		        	doc = builder.parse(fileis);
		        } finally {
		        	fileis.close();
		        }
		        
		        //Get document's root Element
		        Element rootNode =  doc.getDocumentElement();       // <root>
		        NodeList Nodes = rootNode.getChildNodes();
		        
		        
				Log.e(TAG, "NodesNum:" + Nodes.getLength());

		        //Get all "item" , and get its Nodes 
		        for(int i=0;i<Nodes.getLength();i++)
		        {
		          if(Nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
		          {
			          Element node = (Element)Nodes.item(i);          
			          String NodeName = node.getNodeName();            //whose NodeName is <item ...>
			          
			          if(NodeName.equalsIgnoreCase("item"))
			          {
			            String key = node.getAttribute("key");
			            String value = node.getAttribute("value");
						Log.e(TAG, "Attribute : key : " + key + ", value : " + value);
		              
			            // Items with an empty key or value are skipped. For a repeated key,
			            // HashMap.put keeps the last value.
			            if(key != null && value != null && key.length() > 0 && value.length() > 0)
			            {
			            	mStringMap.put(key, value);
			            }
			            	
			          }
		          }
		        }
		      }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}      
    }
	
	/**
	 * Any exception from creating or showing the toast is caught and printed, for example when it
	 * is called on a thread without a Looper.
	 */
	public static void ShowToast(Context context, String strMsg, boolean bLengthLONG)
	{
		int nDuration = Toast.LENGTH_SHORT;
		if( bLengthLONG == true)
		{
			nDuration = Toast.LENGTH_LONG;
		}
		
		try 
	    {
			Toast.makeText(context, strMsg, nDuration).show();
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays false until ReadUpdateConfig or the launch config sets it.
	 */
	public static boolean isStartGardetiaV6()
	{
		return mGardetiaV6;
	}

	/**
	 * A missing key returns an empty string, never null.
	 */
	public static synchronized String GetString(String strKey)
	{
		String strRet = "";
		
		try 
		{
		    strRet = mStringMap.get(strKey);
		    if(strRet == null)
		    {
		    	strRet = "";
		    }
		   
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return strRet;
	}
	
	/**
	 * Set by ReadUpdateConfig and read by isStartGardetiaV6 and StartLobby.
	 */
	public static boolean mGardetiaV6 = false;

    /**
     * Search order is Patch2 before Asset2, Launcher before Common, and the language folder before
     * the plain folder. For "StringList.xml" under a zh locale,
     * <filesDir>/Patch2/Launcher/gardetiaResource/gardetiaCN/StringList.xml is tried first. Every
     * other language uses gardetiaEN. Returns null when the context is null or no regular file is
     * found.
     */
    public static String SearchGardetiaResourceFilePath(Context context , String strFileName)
	{
		// Tries eight fixed candidates in turn and returns the first that is an existing regular
		// file. Each attempt has its own catch block, so an exception in one moves on to the next.
		String strRetFileName = null;
		String strFmtFileName = "";
		if(context == null)
		{
			return null;
		}

		//====== load from current Root Dir
		String strRootDir = "";
		String strFolder = "";
		strRootDir = context.getFilesDir().getAbsolutePath();
		strRootDir = strRootDir + File.separator;
		
		//===== language Pack
		Locale cl = Locale.getDefault();
		String strLocal = cl.getLanguage();
		Log.e(TAG, "====== current Locale is " + strLocal);
		// The language check ignores case. Any locale other than Chinese falls back to the English
		// folder.
		if(strLocal.compareToIgnoreCase("zh") == 0)
		{
			strFolder = "gardetiaCN/";
		}
		else
		{
			strFolder = "gardetiaEN/";
		}

		//PATH : CONTEXT/Patch2/Launcher/gardetiaResource/LanguagePack
		try 
		{
			// Each candidate is the files directory plus a fixed relative path joined with "/".
			// For an English locale, "StringList.xml" found only under Asset2/Common is reached on
			// the eighth and last attempt.
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Patch2/Launcher/jiajiaResource/" + strFolder + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Patch2/Launcher/gardetiaResource/
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Patch2/Launcher/jiajiaResource/" + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Patch2/Common/gardetiaResource/LanguagePack
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Patch2/Common/jiajiaResource/" + strFolder + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Patch2/Common/gardetiaResource/
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Patch2/Common/jiajiaResource/" + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Asset2/Launcher/gardetiaResource/LanguagePack
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Asset2/Launcher/jiajiaResource/" + strFolder + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Asset2/Launcher/gardetiaResource/
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Asset2/Launcher/jiajiaResource/" + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Asset2/Common/gardetiaResource/LanguagePack
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Asset2/Common/jiajiaResource/" + strFolder + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		//PATH : CONTEXT/Asset2/Common/gardetiaResource/
		try 
		{
			strFmtFileName = strRootDir;
			strFmtFileName = strFmtFileName + "Asset2/Common/jiajiaResource/" + strFileName;

			File targFile = new File(strFmtFileName);
			if(targFile.exists() && !targFile.isDirectory())
			{
				Log.e("", "SearchFilePath Success: " + strFmtFileName);
				strRetFileName = strFmtFileName;
				return strRetFileName;
			}
		}
		catch(Exception e)
		{
			Log.e("", "SearchFilePath Fail: " + strFmtFileName);
		}

		// Still null here, because every candidate missed.
		return strRetFileName;
	}
}
