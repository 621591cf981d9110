/*
 * Keeps an Android launcher's files in step with a server: it fetches an update config, optional
 * patch file lists and an online file list, compares them with local MD5 lists and the files on
 * disk, and downloads whatever differs on background threads. Each network step runs on its own
 * Thread and reports back through mHandler. Its handleMessage runs on the thread that built the
 * object and chains the steps: config, then patch lists, then the game list, then per-task
 * downloads. Results land in the static URLs, in mFoldersMap (per-folder FileInfo lists) and in
 * mTasksMap (per-task totals and states), which callers poll together with mMD5DownloadState
 * instead of receiving callbacks. Finished files are recorded in local XML lists, so the next
 * comparison can skip them.
 */
package com.gardetia.launcher.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Normally used through the single instance from CreateInstance. Worker threads only post
 * messages, while the handler thread applies them to the maps and to the local XML lists.
 */
public class Update {
	/**
	 * Checked by every DownloadThread before each file. StopUpdate sets it, and StartUpdate,
	 * downloadGameData and downloadLobbyData clear it, so an abort takes effect at the next file
	 * boundary and also suppresses the worker's all-done message.
	 */
	private boolean bAbortUpdate = false;
	
	private Context mContext = null;
	/**
	 * Created in the constructor, so it delivers on the Looper of the constructing thread. All map
	 * and list changes made in handleMessage therefore happen on that one thread, in the order the
	 * messages were sent.
	 */
	private Handler mHandler;
	/**
	 * Handed to MainCommon.moveGamesData once the config has been read; CreateInstance sets it to
	 * MainCommon.LIBS_DIR.
	 */
	private String mTaskName = null;
	/**
	 * Maps a folder name to the FileInfo list that compareGameXml or comparePatchXml chose to
	 * track. An entry whose local copy already matches has fileState DOWNLOAD_FINISH, and the
	 * download methods queue every other entry.
	 */
	private HashMap<String, ArrayList<FileInfo>> mFoldersMap = new HashMap<String, ArrayList<FileInfo>>();
    /**
     * Replaced as a whole by buildTaskDownloadInfo. Keys are game folder names plus
     * MainCommon.LOBBY_DIR, which stands for all the lobby-side folders together.
     */
    public HashMap<String, TaskDownloadInfo> mTasksMap = new HashMap<String, TaskDownloadInfo>();	

	/**
	 * Filled by ReadUpdateConfig. UpdateDataUrl is MainDir + SubDir + separator and prefixes every
	 * online file whose FileInfo has no explicit onlinefilename.
	 */
	public static String UpdateMainUrl = "";
	public static String UpdateSubUrl = "";
	public static String UpdateDataUrl = ""; 
	
	/**
	 * Host URL and type read by ReadHostList. The type also picks where downloadMaintainFile
	 * looks.
	 */
	public static String UpdateConfigUrl = "";
	public static String UpdateConfigType = "test";
	
	/**
	 * Base URLs of the common and the channel patch list. When both are empty, the handler skips
	 * the patch step and calls downloadMD5 directly.
	 */
	public static String UpdatePatchCommonUrl = "";
	public static String UpdatePatchChannelUrl = "";
	
	/**
	 * Launcher package name and full URL, taken from the channel element of the config.
	 */
	public static String SelfApkFile = "";
	public static String SelfApkUrl = "";
	public static String SelfVersionUrl = "";
	/**
	 * Set by each constructor from LaunchConfig.ReadOffLineGame. A non-null parameter means
	 * offline mode, in which the constructor compares the cached lists instead of starting any
	 * network step.
	 */
	public static boolean mOffLine = false;
	public static String mOffLineGameParam = "";
	
	/**
	 * The config, host list, maintenance file and downloaded patch and online lists live in the
	 * app files directory. The local lists are resolved through getLocalFileName with a null
	 * folder, which lands in that same directory.
	 */
	public static final String UpdateConfigName = "update_config.xml";

	public static final String HostListXml = "HostList.xml";
	public static final String onlineXml = "update_ol.xml";
	public static final String localFileXml = "update_local.xml";	
	public static final String onlinePatchCommonXml = "update_online_patch_Common.xml";	
	public static final String onlinePatchChannelXml = "update_online_patch_Channel.xml";
	public static final String localPatchXml = "update_local_patch.xml";	

	public static final String ERROR_NOSPACE = "保存文件失败,请确认存储卡有足够剩余空间";	
		
	/**
	 * Parsed lists kept for callers. olXmlMap and localXmlMap come from compareGameXml,
	 * olPatchXmlMap is reset by ReadUpdateConfig and filled by ReadOnlinePatchMD5, and
	 * localPatchXmlMap is loaded by comparePatchXml.
	 */
	public HashMap<String, ArrayList<FileInfo>> olXmlMap = null;
	public HashMap<String, ArrayList<FileInfo>> olPatchXmlMap = null;
	public HashMap<String, ArrayList<FileInfo>> localXmlMap = null;
	public HashMap<String, ArrayList<FileInfo>> localPatchXmlMap = null;
	
	
	/**
	 * States of a file or a task. These values overlap the handler codes: UPDATE_OK and
	 * DOWNLOAD_FINISH are both 2, and UPDATE_FAIL and DOWNLOAD_FAIL are both 3. That overlap is
	 * how a worker's finish or fail message for the online list is matched by the onlineXml branch
	 * of handleMessage.
	 */
	public static final int DOWNLOAD_INIT = 0;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_FINISH = 2;	
	public static final int DOWNLOAD_FAIL = 3;
	public static final int DOWNLOAD_Forbidden = 4;
	public static final int DOWNLOAD_NEWEST = 5;	
	public static final int DOWNLOAD_ABORT = 6;

	/**
	 * Sent by a DownloadThread that got through its whole list. A task counts as finished only
	 * after mDownloadThreadNum of these messages arrive for it.
	 */
	public static final int UPDATE_OK_ALL = 99;
	
	/**
	 * Overall status of the config, patch and list steps, polled by callers. It starts at
	 * DOWNLOADING and ends at DOWNLOAD_FINISH, DOWNLOAD_FAIL or DOWNLOAD_Forbidden; on failure
	 * mMD5ErrorMessage holds the short code from GetHttpErrorMsg.
	 */
	public int mMD5DownloadState = DOWNLOADING;
	public String mMD5ErrorMessage  = "";	

	/**
	 * Filled by ReadMaintainFile from the desc1, desc2 and desc3 attributes of the maintain
	 * element.
	 */
	public String mMaintainMessage1 = "";	
	public String mMaintainMessage2 = "";
	public String mMaintainMessage3 = "";
	
	/**
	 * Name of the last file whose download failed, written from worker threads.
	 */
	public String mDownloadErrorFileName = "";
	
	public static boolean mNeedRestartApplication = false;// 是否需要重启进程
	
	/**
	 * Launcher package entry. ReadUpdateConfig fills it only when the online version code is
	 * higher, and comparePatchXml then appends it to the patch folder list while its fileSize is
	 * above zero.
	 */
	FileInfo mApkFileInfo = new FileInfo();	
	
	
	/**
	 * In milliseconds. Config, patch and maintenance fetches use this for connecting and twice
	 * this for reading, while file downloads in ReadHttpFile use fixed ten-second timeouts.
	 */
	public static final int CONNECT_TIMEOUT = 5000;
	public static final String MaintainFileName = "MaintainError.xml";
	
	/**
	 * Handler message codes; see the note on the DOWNLOAD_* constants about the values they share.
	 */
	public static final int UPDATE_PROGRESS = 1;
	public static final int UPDATE_OK = 2;
	public static final int UPDATE_FAIL = 3;	
	public static final int UPDATE_CONFIG_OK = 100;	
	public static final int UPDATE_CONFIG_FAIL = 101;
	public static final int UPDATE_INIT = 0;
	public static final int UPDATE_CONFIG_FORBIDDEN = 102;
	public static final int UPDATE_MAINTAIN_OK = 200;
	public static final int UPDATE_PATCHMD5_OK = 103;
	public static final int UPDATE_PATCHMD5_FAIL = 104;
	
	public static final String TAG = "NewUpdate";
	
	/**
	 * Number of workers a task was split over, compared against successThreadNum. One field is
	 * shared by all tasks, and both bulk download methods set it to 5.
	 */
	public int mDownloadThreadNum;

	/**
	 * When false, downloadUpdateConfig and downloadMD5 skip the network and post success at once,
	 * so the handler works from the copies already on disk.
	 */
	boolean mNeedDownloadConfig = true;
	
	/**
	 * Single instance built and dropped by CreateInstance and DeleteInstance.
	 */
	public static Update mGlobalUpdate = null;
	

    /* @brief 线程下载模块
	 */
    public class DownloadThread extends Thread {
        /**
         * Each worker downloads its FileInfo list one file after another. It reports every file
         * through onDownloadProgress and onDownloadFinish, and the whole list through
         * onDownloadAllFinish or onDownloadFail. Several workers share one task name when a task
         * is split.
         */
        private ArrayList<FileInfo> updateFiles = null; 
        private String currTaskName = "";
        /**
         * Marks a one-off download from downloadSingleFile. On failure it also marks that file
         * DOWNLOAD_FAIL, and on success it sends no all-done message, so the task's worker
         * counters are left alone.
         */
        private boolean singleFile = false;
        private long startTime = 0;
        private long endTime = 0;
        
        //单个文件下载
        public DownloadThread(String fileName) {
        	// Used for the online list. The FileInfo has no folder, md5 or explicit paths, so its
        	// paths come from getOnlineFileName and getLocalCacheFileName with a null folder, and
        	// no MD5 check runs. The task name equals the file name, which routes its messages to
        	// the onlineXml branch of the handler.
        	FileInfo info = new FileInfo();
        	info.fileName = fileName;
        	info.folderName = null;
        	updateFiles = new ArrayList<FileInfo>();
        	updateFiles.add(info);
        	currTaskName = fileName;
        }
        
        public DownloadThread(ArrayList<FileInfo> infos, String taskName, boolean single) {
        	updateFiles = infos;
        	currTaskName = taskName;
        	singleFile = single;
        }

		/**
		 * Moves a finished temp file into place, replacing any existing file. It returns false for
		 * null or identical names, a missing temp file or a failed rename, and ReadHttpFile
		 * reports false as "ENOSPC".
		 */
		public boolean RenameTempFile(String TempFileName, String NewFileName){
			try{
				if( TempFileName == null || NewFileName == null ||
					TempFileName.equals(NewFileName) )
					return false;
				
				File TempFile = new File(TempFileName);
				File NewFile = new File(NewFileName);
				
				if( !TempFile.exists() ) 
					return false;
				
				if( NewFile.exists() )
					NewFile.delete();
				
				boolean ret = TempFile.renameTo(NewFile);
				// Readable by everyone because ownerOnly is false. The one-argument writable and
				// executable setters apply to the owner only.
				NewFile.setReadable(true, false);
				NewFile.setWritable(true);
				NewFile.setExecutable(true);
				
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
        
		/**
		 * Streams one URL into localFileName + ".tmp" while feeding an MD5 digest, then renames
		 * the temp file into place. It returns an empty string on success. Otherwise it returns
		 * "Error-MD5Mismatch", "ENOSPC" for a failed rename, or the GetHttpErrorMsg code for an
		 * exception; run retries each of these.
		 */
		public String ReadHttpFile(FileInfo file, String olFileName, String localFileName){
			Log.e(TAG, "Start download : " + olFileName + " to: " + localFileName);	
			
			try {   
				String localTempFileName = localFileName+".tmp";
				URL url = new URL(olFileName);  
				URLConnection con = url.openConnection();
				// A stalled connect or read throws within about ten seconds, and run counts that
				// as one failed try.
				con.setConnectTimeout(10 * 1000);
				con.setReadTimeout(10 * 1000);
				
				MessageDigest digest = MessageDigest.getInstance("MD5");
				int readNum = 0;
				int totalnum = 0;
				// Read in 1024-byte chunks, and each chunk goes to both the file and the digest,
				// so the MD5 covers exactly the bytes written.
				byte[] buffer = new byte[1024];  
				try (InputStream in = con.getInputStream();
						FileOutputStream out = new FileOutputStream(localTempFileName)) {
					while( (readNum = in.read(buffer)) != -1 ){
						out.write(buffer, 0, readNum);
						digest.update(buffer, 0, readNum);
						totalnum += readNum;
					}
				}
				
				// Skipped when the expected MD5 is empty, as for the online list. toHexString
				// gives lowercase hex and the comparison ignores case, so an uppercase MD5 in a
				// list still matches.
				if( file.md5 != null && !file.md5.isEmpty()
					&& !toHexString(digest.digest()).equalsIgnoreCase(file.md5) ){
					Log.e(TAG, "MD5 mismatch " + olFileName);
					// The temp file is removed so the next try starts clean; any earlier file at
					// the final path is untouched.
					new File(localTempFileName).delete();
					mDownloadErrorFileName = file.fileName;
					return "Error-MD5Mismatch";
				}
				
				// The progress and finish messages are sent only after this rename succeeds, so
				// the handler never records a file that is not at its final path. Progress comes
				// once per file, with the file's full byte count.
				if( ! RenameTempFile(localTempFileName, localFileName) ){
					Log.e(TAG, "RenameTempFile " + localTempFileName + " failed");
					return "ENOSPC";
				}else
					Log.e(TAG, "RenameTempFile " + localTempFileName + " success");
				
				// 发送当前文件下载大小
				onDownloadProgress(file, totalnum, currTaskName);
				
				// 发送当前文件下载完成消息
				onDownloadFinish(file, currTaskName);
				return "";
			}catch (Exception e) {
				e.printStackTrace();
				mDownloadErrorFileName = file.fileName;
				// The exception text is reduced to a short code; for example an
				// UnknownHostException becomes "Error-InvalidNet".
				String err = GetHttpErrorMsg(e.toString());
				return err;
			}
		}
		
        /**
         * For each file: resolve the online and local paths, try up to three times, stop the whole
         * worker at the first file that still fails, and pause 100 ms before the next file.
         */
        public void run(){
        	String err = ""; 
			try {
				Log.e("", toString() + " threadstart " + updateFiles.size());	
				
				for(FileInfo file : updateFiles){
					// Checked only between files, so a file already in progress completes first.
					if( bAbortUpdate )
						break;
					
					String olFileName = "";
					String localFileName = "";
					// Explicit onlinefilename and localfilename take precedence, as for patch
					// entries and the launcher package; otherwise both paths are built from the
					// folder and file name.
					if( file.onlinefilename != null && file.onlinefilename.length() > 0 )
						olFileName = file.onlinefilename;
					else
						olFileName = Update.this.getOnlineFileName(file.folderName, file.fileName);
					
					if( file.localfilename != null && file.localfilename.length() > 0 )
						localFileName = file.localfilename;
					else{
						localFileName = Update.this.getLocalCacheFileName(file.folderName, file.fileName);
						// Parent directories are created only for derived local paths.
						MainCommon.makeDirs(localFileName);
					}

					// Always replaced by the first ReadHttpFile result, since the retry loop runs
					// at least once.
					err = MainCommon.GetString("unknown_newwork_error");
					// Three attempts per file. Two timeouts followed by a success leave err empty
					// and move on; three failures keep the last error.
					for( int retry = 0 ; retry < 3 ; retry ++ ){
						Log.e("", "Download " + olFileName + " Try=" + retry);	
						err = ReadHttpFile(file, olFileName, localFileName);					

						if( err.isEmpty() )
							break;
					}
					
					// One failed file ends this worker without UPDATE_OK_ALL, so the task's
					// successThreadNum can no longer reach mDownloadThreadNum. The UPDATE_FAIL
					// message marks the task DOWNLOAD_FAIL instead.
					if( ! err.isEmpty() ){
						Update.this.onDownloadFail(currTaskName, err);
						
						if( singleFile )
							Update.this.setFileInfo(currTaskName, updateFiles.get(0).fileName, DOWNLOAD_FAIL, 0);
						
						Log.e(TAG, "onDownloadFail:" + currTaskName + " [" + err + "]");	
						Log.e("", toString() + " threadend fail");	
						return;
					}
					sleep(100);
				}
				
				Log.e("", toString() + " threadend success");	
				// An aborted worker sends nothing here, which leaves its task in DOWNLOADING.
				if( !Update.this.bAbortUpdate && !singleFile )
					Update.this.onDownloadAllFinish(currTaskName);	// 通知全部下载完成
				
			} catch (Exception e) {
				// Any other exception, such as an interrupted sleep, is reported like a failed
				// file.
				e.printStackTrace();
				err = "Unkown Error";
				Update.this.onDownloadFail(currTaskName, err);

				if( singleFile )
					Update.this.setFileInfo(currTaskName, updateFiles.get(0).fileName, DOWNLOAD_FAIL, 0);
				
				Log.e(TAG, "onDownloadFail:" + currTaskName + " [" + err + "]");	
				
				Log.e("", toString() + " threadend fail");	
			}						
        }
    }
    
    /**
     * Returns the shared instance. The first call builds it with MainCommon.LIBS_DIR as task name
     * and config download on, which also starts the update chain unless offline. That first call
     * must come from a thread with a Looper, because the Handler binds to it.
     */
    static public Update CreateInstance(Context context){
    	if( mGlobalUpdate == null )
    		mGlobalUpdate = new Update(context, MainCommon.LIBS_DIR, true);		
   		
    	return mGlobalUpdate;
    }
    
    /**
     * Removes the listed folders from the local lists and drops the shared instance. ClearLocalXml
     * sends PATCH_DIR to the patch list and the other folders to the game list, so the next
     * comparison treats all those files as not downloaded.
     */
    static public void DeleteInstance(){
    	if( mGlobalUpdate != null ){
    		mGlobalUpdate.ClearLocalXml(MainCommon.LIBS_DIR, null);
    		mGlobalUpdate.ClearLocalXml(MainCommon.PATCH_DIR,null);
    		mGlobalUpdate.ClearLocalXml(MainCommon.ENGINE_DIR, null);
    		mGlobalUpdate.ClearLocalXml(MainCommon.LOBBY_DIR, null);
    		mGlobalUpdate.ClearLocalXml(MainCommon.UPDATE_DIR, null);
    		mGlobalUpdate.ClearLocalXml(MainCommon.COMMON_DIR, null);
		    mGlobalUpdate.ClearLocalXml(MainCommon.DEAMON_DIR, null);		
		   		
    		mGlobalUpdate = null;
    	}
    }
    
    // Update 更新管理 构造函数
    private Update (Context con){
    	// Config download is off here and the cached lists are compared at once. Its message
    	// handling matches the other constructor's.
    	Log.e(TAG, "New Update(), mNeedDownloadConfig=false");     
    	
    	// Drives the update chain. obj carries the task or file name. Messages for onlineXml are
    	// read against the DOWNLOAD_* values, all others against the UPDATE_* codes, and a null
    	// obj is ignored.
    	mHandler = new Handler(){     
            public void handleMessage(Message msg){     
                super.handleMessage(msg);     
                
                String taskName = (String)msg.obj;
            	if( taskName == null )
            		return;
            	
            	int code = msg.what;
            	Log.e(TAG, "Update Message code = " + code);
                
            	// When the online list is finished, compareGameXml rebuilds mFoldersMap and
            	// buildTaskDownloadInfo rebuilds mTasksMap before the state turns DOWNLOAD_FINISH,
            	// so a caller that sees FINISH finds the task map ready. Progress and all-done
            	// messages for this name match neither code and are dropped.
            	if( taskName.equalsIgnoreCase(Update.onlineXml) ){
            		if( code == DOWNLOAD_FINISH ) {
                		compareGameXml();
                		buildTaskDownloadInfo();
                		// compareGameXml fails the state when the online list can't be read
                		if( mMD5DownloadState != DOWNLOAD_FAIL )
                			mMD5DownloadState = DOWNLOAD_FINISH;
            		}else if( code == DOWNLOAD_FAIL ) {
            			mMD5DownloadState = DOWNLOAD_FAIL;
            			
            			Bundle bundle = msg.getData();
            			mMD5ErrorMessage = bundle.getString("ErrorMsg", "Unkonw Error");
            		}
            			
            	}else if(code == UPDATE_OK_ALL){
            		// Counts finished workers per task. With five workers, the fifth message
            		// records taskName + "_updated" as true in the "config" preferences, drops the
            		// task's folders from mFoldersMap and marks the task DOWNLOAD_FINISH.
            		TaskDownloadInfo info = mTasksMap.get(taskName);
            		if( info != null ){
            			info.successThreadNum ++;
            			Log.e(TAG, "update ok all " + taskName + " " + info.successThreadNum);
            			if( info.successThreadNum == mDownloadThreadNum ){
            				//更新游戏下载状态
		                	String sKey = taskName + "_updated";
		                	// commit writes synchronously. MODE_MULTI_PROCESS is added to
		                	// MODE_PRIVATE so that other processes of the app reload these
		                	// preferences.
		                	mContext.getSharedPreferences("config", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS)
		                	.edit().putBoolean(sKey, true).commit();		            				
		                	
            				// The folders are dropped before the state change, so a later
            				// buildTaskDownloadInfo no longer sees them as pending.
            				clearFolderInfo(taskName);
            				updateTaskDownloadState(taskName, Update.DOWNLOAD_FINISH, "");
            			}
            		}
            	}else if( code == UPDATE_OK ) {
            		// For a finished file, the handler marks it DOWNLOAD_FINISH in mFoldersMap and
            		// writes its md5 and size into the local list, so the next comparison skips
            		// it.
            		Bundle bundle = msg.getData();
            		String fileName = bundle.getString("fileName");
            		String folderName = bundle.getString("folderName");
            		String md5 = bundle.getString("md5");
            		int fileSize = bundle.getInt("fileSize");            		
            				
            		setFileInfo(folderName, fileName, Update.DOWNLOAD_FINISH, 0);
            		updateLocalXml(folderName, fileName, md5, fileSize);
            	}else if(code == UPDATE_PROGRESS){
            		// Progress adds the file's byte count to both the file and the task; a
            		// 4096-byte file raises the task's downloadSize and startDownloadSize by 4096.
            		Bundle bundle = msg.getData();
            		String fileName = bundle.getString("fileName");
            		String folderName = bundle.getString("folderName");
            		bundle.getString("md5");
            		int fileSize = bundle.getInt("fileSize");
            		
            		setFileInfo(folderName, fileName, Update.DOWNLOADING, fileSize);
            		updateTaskDownloadProgress(taskName, folderName + File.separator + fileName, fileSize);
            	}else if(code == UPDATE_FAIL){
            		// One failing worker fails the whole task. updateTaskDownloadState keeps the
            		// first error, because it never overwrites DOWNLOAD_FAIL.
            		TaskDownloadInfo info = mTasksMap.get(taskName);
            		if( info != null ){
            			info.FailThreadNum ++;
            			Log.e(TAG, "update fail " + taskName + " " + info.FailThreadNum);
                		Bundle bundle = msg.getData();
                		String errorMsg = bundle.getString("ErrorMsg", "Unkonw Error");
            			updateTaskDownloadState(taskName, Update.DOWNLOAD_FAIL, errorMsg);
            		}
                }else if( code == UPDATE_CONFIG_OK ){
            		// When the config cannot be parsed, ReadUpdateConfig sets DOWNLOAD_FAIL itself
            		// and returns false, and the chain stops. Otherwise the patch step runs only
            		// if a patch URL is set.
            		if( ReadUpdateConfig() ){
            			MainCommon.loadSetting(mContext);
            			MainCommon.moveGamesData(mTaskName,mContext);
            			if( UpdatePatchCommonUrl.isEmpty() 
            			     && UpdatePatchChannelUrl.isEmpty()){
            				downloadMD5();
            			}else{
            				downloadPatchMD5();
            			}
            		}
            			
            	}else if( code == UPDATE_CONFIG_FAIL ){
            		// Also reached from downloadMaintainFile when the maintenance file cannot be
            		// fetched.
            		mMD5DownloadState = DOWNLOAD_FAIL;
            		mMD5ErrorMessage = msg.getData().getString("ErrorMsg", "Unkonw Error");
            		
            	}else if( code == UPDATE_CONFIG_FORBIDDEN ){
            		// A 403 during the config download means maintenance. The maintenance file is
            		// fetched next, and reading it sets DOWNLOAD_Forbidden.
            		downloadMaintainFile();
            	}else if( code == UPDATE_MAINTAIN_OK ){
            		ReadMaintainFile();
            		
            	}else if( code == UPDATE_PATCHMD5_OK ){
            		// Patch lists are parsed and compared first. If any patch file or the launcher
            		// package is missing, buildTaskDownloadInfo sets mNeedRestartApplication, and
            		// the chain ends at DOWNLOAD_FINISH without fetching the game list.
            		ReadOnlinePatchMD5();
        			comparePatchXml();	
        			buildTaskDownloadInfo();
        			if( mNeedRestartApplication ){
        				mMD5DownloadState = DOWNLOAD_FINISH;	
        				Log.e(TAG, "Launcher Has Patch Need Download");        			
        			}else{
        				downloadMD5();	
        				Log.e(TAG, "Launcher No Patch, Download Game");        			
        			}        				
        			
            	}else if( code == UPDATE_PATCHMD5_FAIL ){
            		mMD5DownloadState = DOWNLOAD_FAIL;
            		mMD5ErrorMessage = msg.getData().getString("ErrorMsg", "Unkonw Error");
            		
            	}        		
            }     
        };  
        
		// bAbortUpdate starts true on this path. StartUpdate, downloadGameData and
		// downloadLobbyData clear it before any worker runs.
		mNeedDownloadConfig = false;				
		ReadHostList(con);	
		bAbortUpdate = true;
		mContext = con;	
		
		// A null offline parameter means online.
		mOffLineGameParam = LaunchConfig.ReadOffLineGame(con);
		mOffLine = mOffLineGameParam == null ? false : true;
		
		// comparePatchXml does nothing here, because olPatchXmlMap is still null on a new
		// instance. compareGameXml works from the online list cached by an earlier run.
		comparePatchXml();				
		compareGameXml();		
		buildTaskDownloadInfo();		
    }
    
    // Update 更新管理 构造函数
    private Update (Context con, String taskname, boolean NeedDownloadConfig){
    	// Reads the host list, records offline mode, and then either compares the cached lists
    	// (offline) or starts the network chain with StartUpdate.
    	Log.e(TAG, "New Update(), mNeedDownloadConfig=" + NeedDownloadConfig + " context=" + con);     
    	
    	// Assigned before StartUpdate at the end of the constructor, since the download threads
    	// post to it at once.
    	mHandler = new Handler(){     
            public void handleMessage(Message msg){     
                super.handleMessage(msg);     
                
                String taskName = (String)msg.obj;
            	if( taskName == null )
            		return;
            	
            	int code = msg.what;
            	Log.e(TAG, "Update Message code = " + code);
                
            	// The online-list branch comes first, because its finish and fail codes would
            	// otherwise collide with UPDATE_OK and UPDATE_FAIL.
            	if( taskName.equalsIgnoreCase(Update.onlineXml) ){
            		if( code == DOWNLOAD_FINISH ) {
                		compareGameXml();
                		buildTaskDownloadInfo();
                		// compareGameXml fails the state when the online list can't be read
                		if( mMD5DownloadState != DOWNLOAD_FAIL )
                			mMD5DownloadState = DOWNLOAD_FINISH;
            		}else if( code == DOWNLOAD_FAIL ) {
            			mMD5DownloadState = DOWNLOAD_FAIL;
            			
            			Bundle bundle = msg.getData();
            			mMD5ErrorMessage = bundle.getString("ErrorMsg", "Unkonw Error");
            		}
            			
            	}else if(code == UPDATE_OK_ALL){
            		// Workers whose task has no entry in mTasksMap are not counted.
            		TaskDownloadInfo info = mTasksMap.get(taskName);
            		if( info != null ){
            			info.successThreadNum ++;
            			Log.e(TAG, "update ok all " + taskName + " " + info.successThreadNum);
            			if( info.successThreadNum == mDownloadThreadNum ){
	            			//更新游戏下载状态
		                	String sKey = taskName + "_updated";
		                	mContext.getSharedPreferences("config", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS)
		                	.edit().putBoolean(sKey, true).commit();	
            				
            				clearFolderInfo(taskName);
            				updateTaskDownloadState(taskName, Update.DOWNLOAD_FINISH, "");
            			}
            		}
            	}else if( code == UPDATE_OK ) {
            		// folderName is null for the launcher package, so setFileInfo finds no list
            		// and updateLocalXml returns early.
            		Bundle bundle = msg.getData();
            		String fileName = bundle.getString("fileName");
            		String folderName = bundle.getString("folderName");
            		String md5 = bundle.getString("md5");
            		int fileSize = bundle.getInt("fileSize");
            		
            		setFileInfo(folderName, fileName, Update.DOWNLOAD_FINISH, 0);
            		updateLocalXml(folderName, fileName, md5, fileSize);
            	}else if(code == UPDATE_PROGRESS){
            		Bundle bundle = msg.getData();
            		String fileName = bundle.getString("fileName");
            		String folderName = bundle.getString("folderName");
            		bundle.getString("md5");
            		int fileSize = bundle.getInt("fileSize");
            		
            		setFileInfo(folderName, fileName, Update.DOWNLOADING, fileSize);
            		updateTaskDownloadProgress(taskName, folderName + File.separator + fileName, fileSize);
            	}else if(code == UPDATE_FAIL){
            		// The failure count is logged only; the task state alone decides what callers
            		// see.
            		TaskDownloadInfo info = mTasksMap.get(taskName);
            		if( info != null ){
            			info.FailThreadNum ++;
            			Log.e(TAG, "update fail " + taskName + " " + info.FailThreadNum);
                		Bundle bundle = msg.getData();
                		String errorMsg = bundle.getString("ErrorMsg", "Unkonw Error");
            			updateTaskDownloadState(taskName, Update.DOWNLOAD_FAIL, errorMsg);
            		}
                }else if( code == UPDATE_CONFIG_OK ){
        			// mTaskName is set before StartUpdate runs, so moveGamesData receives the task
        			// given to this constructor.
        			if( ReadUpdateConfig() ){
        				MainCommon.loadSetting(mContext);
        				MainCommon.moveGamesData(mTaskName, mContext);
            			if( UpdatePatchCommonUrl.isEmpty() 
           			     && UpdatePatchChannelUrl.isEmpty()){
           				downloadMD5();
           			}else{
           				downloadPatchMD5();
           			}
        			}
            			
            	}else if( code == UPDATE_CONFIG_FAIL ){
            		mMD5DownloadState = DOWNLOAD_FAIL;
            		mMD5ErrorMessage = msg.getData().getString("ErrorMsg", "Unkonw Error");
            		
            	}else if( code == UPDATE_CONFIG_FORBIDDEN ){
            		downloadMaintainFile();
            	}else if( code == UPDATE_MAINTAIN_OK ){
            		ReadMaintainFile();
            		
            	}else if( code == UPDATE_PATCHMD5_OK ){
            		ReadOnlinePatchMD5();
        			comparePatchXml();	
        			buildTaskDownloadInfo();
        			// This flag is static and is only ever set by buildTaskDownloadInfo, so a
        			// pending patch from any earlier build still stops the chain here.
        			if( mNeedRestartApplication ){
        				mMD5DownloadState = DOWNLOAD_FINISH;	
        				Log.e(TAG, "Launcher Has Patch Need Download");        			
        			}else{
        				downloadMD5();
        				Log.e(TAG, "Launcher No Patch, Download Game");        			
        			}        				
        			
            	}else if( code == UPDATE_PATCHMD5_FAIL ){
            		mMD5DownloadState = DOWNLOAD_FAIL;
            		mMD5ErrorMessage = msg.getData().getString("ErrorMsg", "Unkonw Error");
            		
            	}
            }     
        };   
        
		// The host list is read first, because downloadUpdateConfig uses UpdateConfigUrl.
		ReadHostList(con);
		mContext = con;
		mOffLineGameParam = LaunchConfig.ReadOffLineGame(con);	
		mOffLine = mOffLineGameParam == null ? false : true;
		mTaskName = taskname;
				
		// Stored before StartUpdate, so downloadUpdateConfig and downloadMD5 see it.
		mNeedDownloadConfig = NeedDownloadConfig;

		if( mOffLine ){
			comparePatchXml();				
			compareGameXml();

			buildTaskDownloadInfo();
		}else
			StartUpdate();		
    }
    

	/**
	 * Clears the abort flag and starts the chain at the config download; callers follow it through
	 * mMD5DownloadState.
	 */
	public void StartUpdate(){
		bAbortUpdate = false;
		downloadUpdateConfig();	
	}
	
	/**
	 * Only sets the flag. Running workers stop before their next file, and config or list fetches
	 * are not affected.
	 */
	public void StopUpdate(){
		bAbortUpdate = true;
	}
	    
    /**
     * Reads the Host elements of HostList.xml in the files directory into the static URL and type.
     * With several Host elements the last one wins. A missing or broken file leaves the previous
     * values, which by default are an empty URL and "test".
     */
    public static void ReadHostList(Context context){
    	String strHostFile;
		try { 
			Log.e(TAG, "ReadHostList");
			strHostFile = context.getFilesDir().toString()+File.separator+HostListXml;	
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();		
			Document doc = builder.parse(new File(strHostFile));
			Element root = doc.getDocumentElement();
			
			NodeList Nodes = root.getChildNodes();
			for(int i = 0; i < Nodes.getLength(); i++){
				Node node = Nodes.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					Element item = (Element) Nodes.item(i);	
					if(item.getNodeName().equalsIgnoreCase("Host")) {
						UpdateConfigType = item.getAttribute("type");
						UpdateConfigUrl = item.getAttribute("url");
					}
				}	
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			Log.e(TAG, "ReadHostList UpdateConfigUrl=" + UpdateConfigUrl + " , Type=" + UpdateConfigType);
		}
		
    }

	// 下载进度回调
    public void onDownloadProgress(FileInfo file, int downloadsize, String taskName){
    	// Called from worker threads; the Bundle carries the file identity and the byte count, and
    	// the handler applies them on its own thread.
    	Message msg = mHandler.obtainMessage();
    	msg.what = UPDATE_PROGRESS;
    	msg.obj = taskName;
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("fileName", file.fileName);
    	bundle.putString("folderName", file.folderName);
    	bundle.putString("md5", file.md5);
    	bundle.putInt("fileSize", downloadsize);
		msg.setData(bundle);

        mHandler.sendMessage(msg);
     }

	// 下载文件完成回调
    public void onDownloadFinish(FileInfo file, String taskName){
    	// Sends the listed fileSize, not the bytes read. The handler writes that size into the
    	// local list for new entries.
    	Message msg = mHandler.obtainMessage();
    	msg.what = UPDATE_OK;
    	msg.obj = taskName;
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("fileName", file.fileName);
    	bundle.putString("folderName", file.folderName);
    	bundle.putString("md5", file.md5);
    	bundle.putInt("fileSize", file.fileSize);
        msg.setData(bundle);    	
    	
        mHandler.sendMessage(msg);
        Log.e(TAG, "send onDownload success:"+file.fileName);
     }
    
	// 下载全部文件完成回调	
    public void onDownloadAllFinish(String taskName){
    	// Carries only the task name, which the handler uses to count workers.
    	Message msg = mHandler.obtainMessage();
    	msg.what = UPDATE_OK_ALL;
    	msg.obj = taskName;

        mHandler.sendMessage(msg);
    }
     
	// 下载文件失败回调
    public void onDownloadFail(String taskName, String errMsg){
    	// The error text goes under "ErrorMsg". For the online list this code is read as
    	// DOWNLOAD_FAIL, because both are 3.
    	Bundle bundle = new Bundle();
    	Message msg = mHandler.obtainMessage();
    	msg.what = UPDATE_FAIL;
    	msg.obj = taskName;
    	bundle.putString("ErrorMsg", errMsg);
    	msg.setData(bundle);
    	
    	mHandler.sendMessage(msg);
    }   
    
	// 根据更新需求构造任务列表
    public void buildTaskDownloadInfo(){
    	// Sums file sizes per folder of mFoldersMap: the total of all entries, and the downloaded
    	// share of those already DOWNLOAD_FINISH. Lobby-side folders (lobby, libs, engine, daemon,
    	// update, common and patch) merge into one LOBBY_DIR task, and every other folder with
    	// bytes becomes its own task. A task whose two sums match starts as DOWNLOAD_NEWEST,
    	// otherwise as DOWNLOAD_INIT.
    	HashMap<String, TaskDownloadInfo> map = new HashMap<String, TaskDownloadInfo>();
    	Iterator<Map.Entry<String, ArrayList<FileInfo>>> iter = mFoldersMap.entrySet().iterator();
    	int lobbytotalBytes = 0;
    	int lobbyDownloadBytes = 0;
    	
    	while (iter.hasNext()) {
    		Map.Entry entry = (Map.Entry) iter.next();    
    		String key = (String)entry.getKey();
    		Log.e(TAG, "foldermap key=" + key);
	    	ArrayList<FileInfo> list = null;
	    	int totalBytes = 0;
	    	int DownloadBytes = 0;
    	    
    	    list = mFoldersMap.get(key);
    	    
    	    for(FileInfo info : list){
    	    	totalBytes += info.fileSize;
    	    	if( info.fileState == DOWNLOAD_FINISH )
    	    		DownloadBytes += info.fileSize;
    	    }
    	    
    	    // Any patch byte still missing, including the launcher package added by
    	    // comparePatchXml, sets the static restart flag; nothing in this method clears it.
    	    if(key.equalsIgnoreCase(MainCommon.PATCH_DIR)){
    	    	Log.e(TAG, "patch key=" + key + " totalBytes=" + totalBytes + " DownloadBytes=" + DownloadBytes);
    	    	if(totalBytes != DownloadBytes)
    	    		mNeedRestartApplication = true;
    	    }
    	    
    	    if( key.equalsIgnoreCase(MainCommon.LOBBY_DIR) || key.equalsIgnoreCase(MainCommon.LIBS_DIR) 
    	    		|| key.equalsIgnoreCase(MainCommon.ENGINE_DIR) || key.equalsIgnoreCase(MainCommon.DEAMON_DIR) 
    	    		|| key.equalsIgnoreCase(MainCommon.UPDATE_DIR) || key.equalsIgnoreCase(MainCommon.COMMON_DIR) 
    	    		|| key.equalsIgnoreCase(MainCommon.PATCH_DIR)){
    	    	lobbytotalBytes += totalBytes;
    	    	lobbyDownloadBytes += DownloadBytes;
    	    	
    	    }else if( totalBytes > 0 ){
    	    	// Other folders whose files sum to zero get no task, and isGameNeedDownload then
    	    	// answers true for them.
    	    	TaskDownloadInfo task = new TaskDownloadInfo();
	    	    task.totalSize = totalBytes;	
	    	    if( totalBytes == DownloadBytes )
	    	    	task.downloadState = Update.DOWNLOAD_NEWEST;   
	    	    map.put(key, task);
    	    }    	    
    	}
    	
    	// Example: an engine folder with 300 of 300 bytes and a lobby folder with 200 of 500 bytes
    	// give a LOBBY_DIR task with total 800 and 500 downloaded, so its state stays
    	// DOWNLOAD_INIT.
    	if( lobbytotalBytes > 0 ){
	    	TaskDownloadInfo task = new TaskDownloadInfo();
    	    task.totalSize = lobbytotalBytes;
    	    if( lobbytotalBytes == lobbyDownloadBytes )
    	    	task.downloadState = Update.DOWNLOAD_NEWEST;  
    	    map.put(MainCommon.LOBBY_DIR, task);	
    	    
    	    Log.e(TAG, "buildTaskDownloadInfo Lobby total=" + lobbytotalBytes + " need download=" + (lobbytotalBytes - lobbyDownloadBytes));
    	}
    	
    	// The old TaskDownloadInfo objects and their progress are discarded. The handler rebuilds
    	// the map only after a list comparison.
    	mTasksMap = map;
    }
    
	// 更新任务下载状态
    public void updateTaskDownloadState(String taskName, int state, String errorMsg){
    	// Unknown tasks are ignored. Once a task is DOWNLOAD_FAIL, only TaskDownloadInfo.Ready
    	// resets it, so later success messages cannot hide the failure.
    	if( mTasksMap.containsKey(taskName) ){
    		TaskDownloadInfo info = mTasksMap.get(taskName);
    		if( info.downloadState != Update.DOWNLOAD_FAIL ){
    			info.downloadState = state;
    			info.errorMsg = errorMsg;
    		}
    	}
    }

	// 更新任务当前已下载大小
    public void updateTaskDownloadProgress(String taskName, String fileName, int size){
    	// Adds size to both counters, then sets speed to bytes since Ready divided by seconds
    	// since Ready; 3,000,000 bytes after 6000 ms gives 500000 bytes per second. fileName is
    	// kept as the file now downloading.
    	if( mTasksMap.containsKey(taskName) ){
    		TaskDownloadInfo info = mTasksMap.get(taskName);
    		info.startDownloadSize += size;
    		info.downloadSize += size;
    		info.downloadSpeed = (int)(info.startDownloadSize / 
    				((System.currentTimeMillis() - info.startDownloadTime)/1000.0f));
    		info.nowDownloadingFile = fileName;
    	}
    }
	   
    // 下载最新版本更新列表
    public boolean downloadUpdateConfig(){
    	// Without a config download, UPDATE_CONFIG_OK is posted at once, so the handler reads the
    	// update_config.xml already in the files directory.
    	if( ! mNeedDownloadConfig ) {
    		Message msg = mHandler.obtainMessage();
	    	msg.obj = Update.UpdateConfigName;
	        msg.what = UPDATE_CONFIG_OK;
	        mHandler.sendMessage(msg);  
	        Log.e(TAG, "downloadUpdateConfig no need download ");
    	} else {
    		// The status is reset before the thread starts, so a poll right after this call sees
    		// DOWNLOADING.
    		mMD5ErrorMessage = "";
    		mDownloadErrorFileName = "";
    		mMD5DownloadState = DOWNLOADING;     
    		
    		new Thread(){
        		public void  run(){
        			String strUrl = Update.UpdateConfigUrl;
        				
        			try {  
        				URL url = new URL(strUrl);
        				
        				URLConnection con = url.openConnection();;
        				// 超时需在读取响应头之前设置才生效
      		        	con.setConnectTimeout(CONNECT_TIMEOUT * 1);
	    		        con.setReadTimeout(CONNECT_TIMEOUT * 2);
        			        // getHeaderFields sends the request and waits for the response
        			        // headers.
        			        Log.e(TAG,
        			        	"UpdateConfig.xml con="
        			        	+ con + " HeaderFields=" + con.getHeaderFields() );        					
        				
        				///处理维护
        				if( con != null && con.getHeaderFields() != null
        					&& con.getHeaderFields().keySet() != null){
        			        // Every header value is scanned. A value containing both "HTTP" and
        			        // "403", such as a status line "HTTP/1.1 403 Forbidden", is taken as
        			        // maintenance.
        			        for(String key: con.getHeaderFields().keySet()) 
        			        { 
        			        	List<String> valuelist = con.getHeaderFields().get(key);
        			        	if( valuelist != null ) { 
        							for(String it : valuelist ) {
        								if( it.contains("HTTP") && it.contains("403") ){
        									throw new HttpForbiddenException(
        										MainCommon.GetString("server_maintenance"));
        								}
        							}
        			        	} 
        			        }   
        				}
        				
        				int readNum = 0;
        				byte[] buffer = new byte[1024];  
        				// Written over the saved config in the files directory, where
        				// ReadUpdateConfig looks for it.
        				try (InputStream in = con.getInputStream();
        						FileOutputStream out = mContext.openFileOutput(UpdateConfigName, Context.MODE_PRIVATE)) {
        					while( (readNum = in.read(buffer)) != -1 )
        						out.write(buffer, 0, readNum);
        				}
        				
        				Message msg = mHandler.obtainMessage();
        				msg.obj = Update.UpdateConfigName;
        	        	msg.what = UPDATE_CONFIG_OK;
        	        	mHandler.sendMessage(msg);
    	    	        Log.e(TAG, "downloadUpdateConfig Success, " + strUrl);
				} catch( HttpForbiddenException e){
					e.printStackTrace();
					
					Message msg = mHandler.obtainMessage();
					msg.obj = Update.UpdateConfigName;
					msg.what = UPDATE_CONFIG_FORBIDDEN;
	                Bundle bundle = new Bundle();
	                bundle.putString("ErrorMsg", e.getMessage());
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					Log.e(TAG, "downloadUpdateConfig Forbidden, " + strUrl);
        				
    			} catch (Exception e) {
    				// Any other failure ends the chain as UPDATE_CONFIG_FAIL, with a short error
    				// code.
    				e.printStackTrace();
    				mDownloadErrorFileName = Update.UpdateConfigName;
        				
    				Message msg = mHandler.obtainMessage();	   	        	
    				msg.obj = Update.UpdateConfigName;
    				msg.what = UPDATE_CONFIG_FAIL;
                    Bundle bundle = new Bundle();
                    bundle.putString("ErrorMsg", GetHttpErrorMsg(e.toString()));
    				msg.setData(bundle);
    				mHandler.sendMessage(msg);
    				Log.e(TAG, "downloadUpdateConfig fail, " + strUrl);
    			}        				
        		}      	
        	}.start();        		       		
        }	        
		return true;
    }  

    /**
     * Fetches up to two patch lists, common and channel, each as its base URL + onlineXml, into
     * the files directory; an empty base URL is skipped. Both must succeed for UPDATE_PATCHMD5_OK,
     * and any failure posts UPDATE_PATCHMD5_FAIL.
     */
    public boolean downloadPatchMD5(){	        		       		  	
		new Thread(){ 
			public void  run() 	{
				String strUrlCommon = "";;
				if( UpdatePatchCommonUrl.isEmpty() )
					strUrlCommon = "";
				else
					strUrlCommon = UpdatePatchCommonUrl+  Update.onlineXml;
				
				String strUrlChannel = "";;
				if( UpdatePatchChannelUrl.isEmpty() )
					strUrlChannel = "";
				else
					strUrlChannel = UpdatePatchChannelUrl+  Update.onlineXml;
				
				Log.e(TAG, "downloadPatchMD5 common=" + strUrlCommon + " channel=" + strUrlChannel);
				
				mMD5ErrorMessage = "";	        			
				mMD5DownloadState = DOWNLOADING;     
				
				try {  	        			
					if( ! strUrlCommon.isEmpty() ) {
						// The old copy is deleted first, so a failed download leaves no older list
						// to be read as current. When a base URL is empty its old file stays, but
						// loadOnlinePatchUpdateInfo ignores it because that base URL is empty.
						File file = new File( mContext.getFilesDir().getAbsoluteFile() + File.separator + onlinePatchCommonXml);
						if (file.exists()) file.delete();
						
						URL url = new URL(strUrlCommon);	        				

						URLConnection con = url.openConnection();
						con.setConnectTimeout(CONNECT_TIMEOUT * 1);
						con.setReadTimeout(CONNECT_TIMEOUT * 2);	   	    		        
						
						int readNum = 0;
						byte[] buffer = new byte[1024];  
						try (InputStream in = con.getInputStream();
								FileOutputStream out = mContext.openFileOutput(onlinePatchCommonXml, Context.MODE_PRIVATE)) {
							while( (readNum = in.read(buffer)) != -1 )
								out.write(buffer, 0, readNum);
						}
						Log.e(TAG, "downloadPatchMD5 Common Success, " + strUrlCommon);
					}
					
					if( ! strUrlChannel.isEmpty() ) {
						File file = new File( mContext.getFilesDir().getAbsoluteFile() + File.separator + onlinePatchChannelXml);
						if (file.exists()) file.delete();
						
						URL url = new URL(strUrlChannel); 
						
						URLConnection con = url.openConnection();
						con.setConnectTimeout(CONNECT_TIMEOUT * 1);
						con.setReadTimeout(CONNECT_TIMEOUT * 2);
						
						int readNum = 0;
						byte[] buffer = new byte[1024];  
						try (InputStream in = con.getInputStream();
								FileOutputStream out = mContext.openFileOutput(onlinePatchChannelXml, Context.MODE_PRIVATE)) {
							while( (readNum = in.read(buffer)) != -1 )
								out.write(buffer, 0, readNum);
						}
						Log.e(TAG, "downloadPatchMD5 Channel Success, " + strUrlChannel);
					}
					
					Message msg = mHandler.obtainMessage();	 
					msg.what = UPDATE_PATCHMD5_OK;	 				
					// obj only has to be non-null here, because patch messages are dispatched by
					// code.
					msg.obj = Update.onlinePatchChannelXml;			    	
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mDownloadErrorFileName = Update.onlineXml;
					
					Message msg = mHandler.obtainMessage();	 
					msg.what = UPDATE_PATCHMD5_FAIL;	 				
					msg.obj = "Patch_MD5_Update_ol.xml";			    	
					
					Bundle bundle = new Bundle();
					bundle.putString("ErrorMsg", GetHttpErrorMsg(e.toString()));
					msg.setData(bundle);
					
					mHandler.sendMessage(msg);	    					
					Log.e(TAG, "downloadPatchMD5 fail");
				}	        		

			}      	
		}.start();        		       		

		return true;
    }

    /**
     * Fetches the maintenance file from a host chosen by UpdateConfigType. On success the handler
     * reads it; on failure the problem is reported as a config failure.
     */
    public boolean downloadMaintainFile(){     		          	  	
		new Thread(){
    		public void  run(){
    			// Types other than the three listed leave strUrl empty, so new URL throws and the
    			// failure branch runs.
    			String strUrl = ""; 

    	    	if( UpdateConfigType.equalsIgnoreCase("develop") ) 	    		
    	    		strUrl = "http://192.168.18.46/test/" + MaintainFileName;
    	    	else if( UpdateConfigType.equalsIgnoreCase("test") ) 	    		
    	    		strUrl = "http://203.0.113.116/test/" + MaintainFileName;
    	    	else if( UpdateConfigType.equalsIgnoreCase("official") ) 	    		
    	    		strUrl = "http://update-config.example/" + MaintainFileName;    	    	
				Log.e(TAG, "downloadMaintainFile " + strUrl);
    			
    			try {  	        			
    				URL url = new URL(strUrl);
        			
        			URLConnection con = url.openConnection();
        			con.setConnectTimeout(CONNECT_TIMEOUT * 1);
    		        con.setReadTimeout(CONNECT_TIMEOUT * 2);
    		        
        			int readNum = 0;
        			byte[] buffer = new byte[1024];  
        			try (InputStream in = con.getInputStream();
        					FileOutputStream out = mContext.openFileOutput(MaintainFileName, Context.MODE_PRIVATE)) {
        				while( (readNum = in.read(buffer)) != -1 )
        					out.write(buffer, 0, readNum);
        			}
        			Message msg = mHandler.obtainMessage();	 
        			msg.what = UPDATE_MAINTAIN_OK;	 
        			msg.obj = Update.MaintainFileName;			    	
        			mHandler.sendMessage(msg);
        			Log.e(TAG, "downloadMaintainFile Success, " + strUrl);
    			} catch (Exception e) {
    				e.printStackTrace();
    				mDownloadErrorFileName = Update.MaintainFileName;
    				
    				Message msg = mHandler.obtainMessage();	 
    				msg.what = UPDATE_CONFIG_FAIL;	 				
    				msg.obj = Update.UpdateConfigName;			    	
    				
    				Bundle bundle = new Bundle();
    				bundle.putString("ErrorMsg", GetHttpErrorMsg(e.toString()));
    				msg.setData(bundle);
    				
    				mHandler.sendMessage(msg);	    					
    				Log.e(TAG, "downloadMaintainFile fail, " + strUrl);
    			}
    		}      	
    	}.start();
    	
		return true;   		
    }    	
   
	/**
	 * Starts the online list download as a one-file worker under the task name onlineXml, and its
	 * finish message reaches the handler branch that compares the lists. Without config download
	 * it posts UPDATE_OK at once (value 2, the same as DOWNLOAD_FINISH), so the cached list is
	 * compared instead.
	 */
	public boolean downloadMD5(){
		try{
			if( ! mNeedDownloadConfig ) {
				Message msg = mHandler.obtainMessage();	
				msg.what = UPDATE_OK;	 				
				msg.obj = Update.onlineXml;			    	
				mHandler.sendMessage(msg);
			}else{			
				mMD5ErrorMessage = "";
				mMD5DownloadState = DOWNLOADING;     
								
				DownloadThread t = new DownloadThread(Update.onlineXml);
				t.start();
			}
		}catch(Exception e){
			mDownloadErrorFileName = onlineXml;
			e.printStackTrace();
			return false;
		}
	    	
		return true;
	}
	
	/**
	 * Downloads one file of a known task again on its own worker, using a copy of its FileInfo. An
	 * unknown task or file name starts nothing, and the task state and worker counters are not
	 * touched.
	 */
	public void downloadSingleFile(String folderName, String fileName){
		try{
			if( mTasksMap.containsKey(folderName) ){
				TaskDownloadInfo info = mTasksMap.get(folderName);
				
				ArrayList<FileInfo> list = mFoldersMap.get(folderName);
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				if( list != null ){
					for(FileInfo f : list){
						if( f.fileName.equals(fileName) ){
							FileInfo file = new FileInfo();
							file.fileName = f.fileName;
							file.folderName = folderName;
							file.md5 = f.md5;
							file.fileSize = f.fileSize;
							file.onlinefilename = f.onlinefilename;
							file.localfilename = f.localfilename;
							files.add(file);
							break;
						}
					}
				}
				
				if( files.size() > 0 ){
					DownloadThread t = new DownloadThread(files, folderName, true);
					t.start();			
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers false only when the game's task is DOWNLOAD_NEWEST or DOWNLOAD_FINISH. A missing
	 * task, a null entry, any other state or an exception all answer true.
	 */
	public boolean isGameNeedDownload(String gameName){
		try{
			if( !mTasksMap.containsKey(gameName)){			
				Log.e(TAG, "Check isGameNeedDownload true taskmap none, " + gameName);	
			}else{
	        	TaskDownloadInfo di = mTasksMap.get(gameName);
	        	if(di == null){
	            	Log.e(TAG, "Check isGameNeedDownload true taskinfo none, " + gameName);
	            }else if(di.downloadState == Update.DOWNLOAD_NEWEST 
	        		|| di.downloadState == Update.DOWNLOAD_FINISH){
	            	Log.e(TAG, "Check isGameNeedDownload false , " + gameName);
	        		return false;
	            }else
	            	Log.e(TAG, "Check isGameNeedDownload true all downloaded, " + gameName);
			}
		}catch( Exception e ){
			e.printStackTrace();
			Log.e(TAG, "Check isGameNeedDownload true");	
		}
		
		return true;
	}
	
	/**
	 * Starts five workers for a game task. A task already downloading or complete is left alone.
	 * Otherwise its counters are reset, finished files count toward downloadSize, and unfinished
	 * files are copied and dealt round-robin to the workers.
	 */
	public void downloadGameData(String gameName){
		try{
			if( mTasksMap.containsKey(gameName) ){	
				bAbortUpdate = false;
				
				TaskDownloadInfo di = mTasksMap.get(gameName);
				if( di != null ){
					if(di.downloadState == Update.DOWNLOADING
					|| di.downloadState == Update.DOWNLOAD_NEWEST 
					|| di.downloadState == Update.DOWNLOAD_FINISH ){
						return;
					}
					
					// Ready resets the state to DOWNLOAD_INIT, which also lifts an earlier
					// DOWNLOAD_FAIL, so the retry can be marked DOWNLOADING.
					di.Ready();//某一款游戏
					updateTaskDownloadState(gameName, Update.DOWNLOADING, "");					
					
					ArrayList<FileInfo> files = new ArrayList<FileInfo>();
					
					ArrayList<FileInfo> list = mFoldersMap.get(gameName);
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								// Workers get copies and never write to the FileInfo objects in
								// mFoldersMap; the handler updates those by folder and name.
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = gameName;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					// All five workers start even with fewer files. A worker with an empty list
					// sends UPDATE_OK_ALL at once, which keeps the count of five needed to finish.
					mDownloadThreadNum = 5;	

					ArrayList<FileInfo> files1 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files2 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files3 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files4 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files5 = new ArrayList<FileInfo>();
					int allsize = files.size();
					// Dealt by index; with 12 files the workers get indexes 0,5,10 / 1,6,11 / 2,7
					// / 3,8 / 4,9.
					for( int i = 0 ; i < allsize ; i++ ) {
						if( i % mDownloadThreadNum == 0 )
							files1.add(files.get(i));
						else if( i % mDownloadThreadNum == 1 )
							files2.add(files.get(i));
						else if( i % mDownloadThreadNum == 2 )
							files3.add(files.get(i));
						else if( i % mDownloadThreadNum == 3 )
							files4.add(files.get(i));
						else 
							files5.add(files.get(i));
					}
					
					new Update.DownloadThread(files1, gameName, false).start();
					new Update.DownloadThread(files2, gameName, false).start();
					new Update.DownloadThread(files3, gameName, false).start();
					new Update.DownloadThread(files4, gameName, false).start();
					new Update.DownloadThread(files5, gameName, false).start();	

	    	        Log.e(TAG, "downloadGameData "+gameName+" now="+di.downloadSize+" total="+di.totalSize);						
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like downloadGameData for the LOBBY_DIR task. Unfinished files are gathered from the
	 * engine, daemon, update, lobby, libs, common and patch folders, in that order, then dealt to
	 * five workers under the task name LOBBY_DIR.
	 */
	public void downloadLobbyData(){
		try{
			if( mTasksMap.containsKey(MainCommon.LOBBY_DIR)){
				bAbortUpdate = false;
				
				TaskDownloadInfo di = mTasksMap.get(MainCommon.LOBBY_DIR);
				
				if(di != null){
					if(di.downloadState == Update.DOWNLOADING
					|| di.downloadState == Update.DOWNLOAD_NEWEST 
					|| di.downloadState == Update.DOWNLOAD_FINISH ){
						return;
					}
					
					di.Ready();
					updateTaskDownloadState(MainCommon.LOBBY_DIR, Update.DOWNLOADING, "");					
					
					ArrayList<FileInfo> files = new ArrayList<FileInfo>();
					
					ArrayList<FileInfo> list = mFoldersMap.get(MainCommon.ENGINE_DIR);// 引擎
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								// folderName keeps the real folder, so paths and local list
								// entries match it, while the messages carry the task name
								// LOBBY_DIR.
								file.folderName = MainCommon.ENGINE_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					list = mFoldersMap.get(MainCommon.DEAMON_DIR);// 守护进程
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.DEAMON_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					list = mFoldersMap.get(MainCommon.UPDATE_DIR);// 更新配置表
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.UPDATE_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					list = mFoldersMap.get(MainCommon.LOBBY_DIR);// 大厅
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.LOBBY_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					list = mFoldersMap.get(MainCommon.LIBS_DIR);// Libs
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.LIBS_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					list = mFoldersMap.get(MainCommon.COMMON_DIR);// Common
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.COMMON_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					// The patch list may end with the launcher package entry, whose explicit
					// online and local names are carried over.
					list = mFoldersMap.get(MainCommon.PATCH_DIR);// Patch
					if( list != null ){
						for(FileInfo f : list){
							if( f.fileState != DOWNLOAD_FINISH ){
								FileInfo file = new FileInfo();
								file.fileName = f.fileName;
								file.folderName = MainCommon.PATCH_DIR;
								file.md5 = f.md5;
								file.fileSize = f.fileSize;
								file.onlinefilename = f.onlinefilename;
								file.localfilename = f.localfilename;
								files.add(file);
							}else
								di.downloadSize += f.fileSize;
						}
					}
					
					mDownloadThreadNum = 5;	

					ArrayList<FileInfo> files1 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files2 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files3 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files4 = new ArrayList<FileInfo>();
					ArrayList<FileInfo> files5 = new ArrayList<FileInfo>();
					int allsize = files.size();
					for(int i = 0 ; i < allsize ; i++){
						if( i % mDownloadThreadNum == 0 )
							files1.add(files.get(i));
						else if( i % mDownloadThreadNum == 1 )
							files2.add(files.get(i));
						else if( i % mDownloadThreadNum == 2 )
							files3.add(files.get(i));
						else if( i % mDownloadThreadNum == 3 )
							files4.add(files.get(i));	
						else files5.add(files.get(i));	
					}
					
					new DownloadThread(files1, MainCommon.LOBBY_DIR, false).start();
					new DownloadThread(files2, MainCommon.LOBBY_DIR, false).start();
					new DownloadThread(files3, MainCommon.LOBBY_DIR, false).start();
					new DownloadThread(files4, MainCommon.LOBBY_DIR, false).start();	
					new DownloadThread(files5, MainCommon.LOBBY_DIR, false).start();	

	    	        Log.e(TAG, "downloadLobbyData now " + di.downloadSize + ", total " + di.totalSize);						
				}
			}
		}catch(Exception e){
			e.printStackTrace();	
		}
	}
	    
    /**
     * Parses a list of the form root, folder elements, then File elements with name, md5 and size,
     * into a map from folder name to FileInfo list. It returns null if the file is missing or
     * anything fails, including a size that is not an int, so one bad entry discards the whole
     * list.
     */
    public HashMap<String, ArrayList<FileInfo>> loadUpdateInfo(String filePath){
    	Log.e("","loadmd5: " + filePath);    	
  
        try{
        	HashMap<String, ArrayList<FileInfo>> map = null;
            File f = new File(filePath);
            if( !f.exists() ) 
            	return map;
			
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            Document doc = builder.parse(f);
            Element root = doc.getDocumentElement();
            
            NodeList games = root.getChildNodes();
			map = new HashMap<String, ArrayList<FileInfo>>();
			for(int i = 0; i < games.getLength(); i++) {
				Node game = games.item(i);
				String gameName = game.getNodeName();
				
				NodeList files = game.getChildNodes();// 文件列表
				// Nodes without children are skipped, such as whitespace text between folders or
				// an empty folder element.
				if( files.getLength() == 0 )
					continue;
				
				ArrayList<FileInfo> list = new ArrayList<FileInfo>();				
				for(int k = 0; k < files.getLength(); k++) {
					Node fileNode = files.item(k);//文件
					if(fileNode.getNodeType() == Node.ELEMENT_NODE){
						Element file = (Element) fileNode;
						FileInfo info = new FileInfo();
						info.fileName = file.getAttribute("name");
						info.folderName = gameName;
						info.md5 = file.getAttribute("md5");	
						info.fileSize = Integer.parseInt(file.getAttribute("size"));
						list.add(info);
					}
				}	 
				// A repeated folder name replaces the earlier list.
				map.put(gameName, list);
			}
    	    return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		return null;        
    }
    
    // 比较文件md5，如不一致，则需下载更新   
    public String compareGameXml() {
        // Compares the cached online list with the local list and fills mFoldersMap. A file whose
        // local copy exists and is non-empty, with the same md5 recorded in the local list, is
        // marked DOWNLOAD_FINISH; the rest stay queued. It always returns an empty string, and
        // failure shows only in mMD5DownloadState.
        try{
        	// With a null folder, both the cached online list and the local list resolve to the
        	// files directory.
        	String onlineFilePath = getLocalCacheFileName(null, onlineXml);
        	String localFilePath = getLocalFileName(null, localFileXml);
        	
        	//加载在线与本地文件列表
        	olXmlMap = loadUpdateInfo(onlineFilePath);
        	localXmlMap = loadUpdateInfo(localFilePath);
        	
        	if( olXmlMap == null ){
        		mMD5DownloadState = DOWNLOAD_FAIL;
        	}else if( localXmlMap == null ){
        		// An unreadable local list is deleted, so updateLocalXml starts a fresh one.
        		File file = new File(localFilePath);
        		if (file.exists() && file.isFile())
        			file.delete();        		
        		
        		// every online folder is fetched, next to the patch folders and without other channels' files
        		for( String key : olXmlMap.keySet() ){
        			ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        			for( FileInfo olInfo : olXmlMap.get(key) )
        				if( !IgnoreChannelFile(olInfo.fileName) ) list.add(olInfo);
        			mFoldersMap.put(key, list);
        		}
        		Log.e(TAG, "not find  " + localFileXml);
        	}else{
        		Iterator<String> oliter = olXmlMap.keySet().iterator();
        		while( oliter.hasNext() ){
        			String key = oliter.next();
        			ArrayList<FileInfo> onlineList = olXmlMap.get(key);
        			ArrayList<FileInfo> localFileList = localXmlMap.get(key);
        			
    	    		{
        	        	// When the folder's directory is missing, the whole online list is queued
        	        	// unfiltered and without md5 checks.
        	        	File file = new File(getLocalFileName(key, null));
        	        	Log.e(TAG, "compareGameXml "+file.getAbsolutePath());
        	        	
        	        	if( !file.exists() ) {//  判断本地目录是否存在，不存在则需要下载
        	        		Log.e(TAG, "not find  " + file.getAbsolutePath());
        	        		mFoldersMap.put(key, onlineList);
        	        		continue;
        	        	}
    	    		}
        				
        			ArrayList<FileInfo> list = new ArrayList<FileInfo>();
    	        	for(int i = 0; i < onlineList.size(); i++){
	        	    	FileInfo olInfo = onlineList.get(i);
	        	    	
        	    		// Files under another channel's directory are neither queued nor checked.
        	    		boolean bIgnore = IgnoreChannelFile(olInfo.fileName);
	        	    	if( bIgnore ) continue;
	    	    	
    	        		File file = new File(getLocalFileName(key, olInfo.fileName));
    	        		String localMd5 = getFileMD5(localFileList, olInfo.fileName);
    	        		
    	        		{//  判断本地文件md5是否改变，改变则需要下载(待优化)
        	        		// The md5 recorded in the local list decides, not a hash of the file
        	        		// itself, and case is ignored.
        	        		if(file!=null&&file.exists()
    	        			&&file.length() != 0
    	        			&&localMd5!=null&&localMd5.compareToIgnoreCase(olInfo.md5)==0){
        	        			olInfo.fileState = DOWNLOAD_FINISH;
        	        			list.add(olInfo);
        	        		}else{
        		        		Log.e(TAG, "put to mFoldersMap " + olInfo.fileName + " of " + key);
        		        		
    	        				list.add(olInfo);
    	        				
    	        				// A recorded md5 whose file is missing or empty is cleared to ""
    	        				// in the local list, so it is not trusted on the next run.
    	        				if(	(file==null || !file.exists() || file.length() == 0 )
    	        					&& localMd5!=null&&localMd5.compareToIgnoreCase(olInfo.md5)==0 ){ // 文件丢失，但MD5却存在	        					
        	        				Log.e(TAG, "files is not exists, so clear md5 : key : "+key+", fileName : "+olInfo.fileName);	   
    	        					updateLocalXml(key, olInfo.fileName, "", 0);	        					
    	        				}
        	        		}
    	        		}
        	    	}
        			
        			mFoldersMap.put(key, list);	    
        		}
        	}   
        } catch(Exception e) {
            e.printStackTrace();	            
        }
        
        return "";
    }   
    
    /**
     * Returns the md5 of the first entry whose name equals fileName ignoring case. A null list or
     * no match gives null, which the comparisons treat as not downloaded.
     */
    public String getFileMD5(ArrayList<FileInfo> list, String fileName) {
    	if( list != null ) {
    		for(int i = 0; i < list.size(); i++){
    	    	FileInfo info = list.get(i);
    	    	if(info.fileName.compareToIgnoreCase(fileName) == 0)
    	    		return info.md5;
    	    }
    	}
    	   	
    	return null;
    }
     
  	 /**
  	  * Removes from the local list either one File entry (the first whose name equals fileName
  	  * exactly) or, when fileName is null, the folder's elements. Patch folders live in the patch
  	  * list. The file is rewritten only when the folder was found.
  	  */
  	 public void ClearLocalXml(String folderName, String fileName){
  		Log.e("", "ClearLocalXml");
  		
  		if( folderName == null)
  			return;
  		
  	    try {
  	    	String localUpdateFileName = localFileXml;
  	    	if( folderName.equalsIgnoreCase(MainCommon.PATCH_DIR) )
  	    		localUpdateFileName = localPatchXml;
			
  	    	String fileLocation = getLocalFileName(null, localUpdateFileName);		    	
  	  		File file = new File(fileLocation);
	     	if(file.exists() && !file.isDirectory()){
	     		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	     		DocumentBuilder builder = factory.newDocumentBuilder();
	     		
	     		Document doc = builder.parse(file);
	     		Element root = doc.getDocumentElement();
			
			// getElementsByTagName searches the whole document; for a single file, only the first
			// match is used.
			NodeList folders = root.getElementsByTagName(folderName);
			Log.e(TAG, "Update.delete "+folderName);
	     		
	     		if( folders.getLength() > 0 ) {
	     			if( fileName != null ){
	     				NodeList files = folders.item(0).getChildNodes();
				     							         				
	     				for(int i = 0; i < files.getLength(); i++){
	     					if(files.item(i).getNodeType() == Node.ELEMENT_NODE){
	     						Element elemnt = (Element) files.item(i);
	     						String name = elemnt.getAttribute("name");
						    						    	
	     						if( name.equals(fileName) ){								
	     							elemnt.getParentNode().removeChild(elemnt);
	     							break;
	     						}
	     					}
	     				}
				    							    							
	     			}else							
	     				for(int i = 0; i < folders.getLength(); i++){
	     					root.removeChild(folders.item(i));
	     				}
	     				
	     			Transformer tf = TransformerFactory.newInstance().newTransformer();
	     			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	     			tf.setOutputProperty(OutputKeys.INDENT, "yes");  
	     			tf.transform(new DOMSource(doc), new StreamResult(file));
	     		}							
	     		
	     	}
		} catch (Exception e) {
			e.printStackTrace();
		}
  	 }
	 /**
	  * Records a file's md5 in the local list, or in the patch list for PATCH_DIR. It creates the
	  * file, the GamesData root and the folder element as needed, then rewrites the whole file.
	  * Null or empty names change nothing.
	  */
	 public void updateLocalXml(String folderName, String fileName, String fileMd5, int fileSize){
		 Log.e("", "receive download success:"+folderName+" "+fileName+" "+fileMd5+" "+fileSize);
		 
         //0 校验游戏名称和文件名称是否有效
		try{
			if( folderName == null || fileName == null 
				 || folderName.length() == 0 || fileName.length() == 0 )
				return;
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
         
		try {
			String localUpdateFileName = localFileXml;
	    	if( folderName.equalsIgnoreCase(MainCommon.PATCH_DIR) )
	    		localUpdateFileName = localPatchXml;
			
			String fileLocation = getLocalFileName(null, localUpdateFileName);		    
			
			Node folder = null;
			Document doc;
			Element root;
			File file = new File(fileLocation);
	
	        // 1 校验本地更新列表文件是否存在，不存在则自动创建
			if( !file.exists() ){
				MainCommon.makeDirs(fileLocation);
				//创建DocumentBuilderFactory对象
				DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
				//创建DocumentBuilder对象
				DocumentBuilder dombui=domfac.newDocumentBuilder();
				//创建实现了Document接口的对象
				doc=dombui.newDocument();
				//创建根节点Element
				root=doc.createElement("GamesData");
				//将根节点添加到Document对象中
				doc.appendChild(root);
				
			} else {		
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = factory.newDocumentBuilder();		
		        doc = builder.parse(file);
		        root = doc.getDocumentElement();
			}
			
	        // 2 校验本地更新列表文件中是否存在folderName游戏条目，不存在则创建该游戏条目
			NodeList folders = root.getElementsByTagName(folderName);
			if( folders.getLength() > 0 )   
				folder = folders.item(0);
			if( folder == null ) 
			{
				folder = doc.createElement(folderName);    		
				root.appendChild(folder);
			}
	        
	        // 3 校验本地更新列表文件中是否存在fileName文件节点
			boolean bFound = false;
			NodeList files = folder.getChildNodes();
			for(int i = 0; i < files.getLength(); i++){
				Node fileNode = files.item(i);//文件
				if(fileNode.getNodeType() == Node.ELEMENT_NODE){
					Element fileElem = (Element) fileNode;
					String name = fileElem.getAttribute("name");
					String md5 = fileElem.getAttribute("md5");
					
					// 3.1 如果该文件已经存在，则直接更改md5
					if( name.compareToIgnoreCase(fileName) == 0 )
					{
						// An existing entry only gets its md5 changed and keeps its old size.
						// Passing "" as the md5 is how the comparisons clear a stale record.
						if( md5.compareToIgnoreCase(fileMd5) != 0 )
							fileElem.setAttribute("md5", fileMd5); 
						
						bFound = true;
						break;
					}
				}
			}
			
	        // 3.2 如果该文件不存在，则直接创建文件节点
			if( ! bFound ){
		    	Element fileElem = doc.createElement("File");
		    	fileElem.setAttribute("name", fileName);
		    	fileElem.setAttribute("md5", fileMd5);
		    	// The size is written as decimal text, which loadUpdateInfo parses back with
		    	// Integer.parseInt.
		    	fileElem.setAttribute("size", ""+fileSize);
		    	
		    	folder.appendChild(fileElem);
			}
			
	    	Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");  
			tf.transform(new DOMSource(doc), new StreamResult(file));
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	 }
	
	/**
	 * Drops a finished task's folders from mFoldersMap. For LOBBY_DIR it drops the lobby-side
	 * folders but keeps PATCH_DIR.
	 */
	public void clearFolderInfo(String gameName){
		if( gameName.equalsIgnoreCase(MainCommon.LOBBY_DIR) ){
			mFoldersMap.remove(MainCommon.ENGINE_DIR);
			mFoldersMap.remove(MainCommon.DEAMON_DIR);
			mFoldersMap.remove(MainCommon.LOBBY_DIR);
			mFoldersMap.remove(MainCommon.UPDATE_DIR);
			mFoldersMap.remove(MainCommon.LIBS_DIR);
			mFoldersMap.remove(MainCommon.COMMON_DIR);
		}else{
			mFoldersMap.remove(gameName);		        		
		}
	}
	
	 //更新文件下载状态与大小
	public void setFileInfo(String folderName, String fileName, int state, int downloadsize){
		// The first entry with an exactly equal name gets the state and has downloadsize added. On
		// finish the handler passes 0, so only the state changes.
		ArrayList<FileInfo> list = mFoldersMap.get(folderName);//这里一般不可能为null
		if( list != null &&list.size() > 0){
			Iterator<FileInfo> iterator = list.iterator();
			while(iterator.hasNext()){
				FileInfo file = iterator.next();
				if(file.fileName.equals(fileName)){
					file.fileState = state;
					file.downloadSize += downloadsize;
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the first entry with an exactly equal name, or null when the folder or name is
	 * unknown.
	 */
	public FileInfo getFileInfo(String gameName, String fileName){
		ArrayList<FileInfo> list = mFoldersMap.get(gameName);//这里一般不可能为null
		if( list != null && list.size() > 0){
			Iterator<FileInfo> iterator = list.iterator();
			while(iterator.hasNext()){
				FileInfo file = iterator.next();
				if(file.fileName.equals(fileName)){
					return file;
				}
			}
		}
		return null;
	}
	
	/**
	 * Two lowercase hex digits per byte; byte -1 gives "ff" and byte 10 gives "0a", so an MD5
	 * becomes 32 characters.
	 */
	private String toHexString(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	
	/**
	 * Joins UpdateDataUrl, the optional folder and the file name; with base "U/", folder "g" and
	 * file "a.bin" it gives "U/g/a.bin".
	 */
	private String getOnlineFileName(String folderName, String fileName){
		if(folderName == null ) 
			return new StringBuilder(UpdateDataUrl)
				.append(fileName).toString();		
		else 
			return new StringBuilder(UpdateDataUrl)
				.append(folderName).append(File.separator).append(fileName).toString();		
	}
	    
	/**
	 * Joins folder and file with the separator. A null folder, LIBS_DIR, PATCH_DIR and UPDATE_DIR
	 * go under the app files directory; other folders go under MainCommon.mSDCardPath and
	 * PathLevel_GamesData. With both arguments null, the result is the base directory followed by
	 * a separator.
	 */
	public String getLocalFileName(String folderName, String fileName){
	    try {
	    	// A file whose text after the last dot equals MainCommon.ApkPostFix, with something
	    	// before that dot, is stored with ".apk" instead; "name." + ApkPostFix becomes
	    	// "name.apk".
	    	if( fileName != null && fileName.contains(MainCommon.ApkPostFix)){
	    		int dot = fileName.lastIndexOf(".");
	    		String prefix = fileName.substring(0, dot);
	    		String postfix = fileName.substring(dot+1);
	    		Log.e(TAG, "getLocalFileName oldfileName=" + fileName);
	    		Log.e(TAG, "getLocalFileName prefix=" + prefix + " postfix=" + postfix);
	    		
	    		if( prefix != null && !prefix.isEmpty()
	    			&& postfix != null && postfix.equalsIgnoreCase(MainCommon.ApkPostFix) ){
		    		fileName = new StringBuilder(prefix).append(".apk").toString();
		    		Log.e(TAG, "getLocalFileName newfileName=" + fileName);
	    		}
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    
	    String LocalDataUrl = "";
		if(folderName == null && fileName == null) 
			LocalDataUrl = "";
		else if(folderName == null) 
			LocalDataUrl = fileName;
		else if(fileName == null) 
			LocalDataUrl = folderName;
		else 
			LocalDataUrl = new StringBuilder(folderName).append(File.separator)
				.append(fileName).toString();		
		
		if( (folderName != null && folderName.equalsIgnoreCase(MainCommon.LIBS_DIR))
			|| (folderName != null && folderName.equalsIgnoreCase(MainCommon.PATCH_DIR))
			|| (folderName != null && folderName.equalsIgnoreCase(MainCommon.UPDATE_DIR))
			|| folderName == null ){
			LocalDataUrl = new StringBuilder(mContext.getFilesDir().toString())
				.append(File.separator).append(LocalDataUrl).toString();
		}else{
			LocalDataUrl = new StringBuilder(String.valueOf(MainCommon.mSDCardPath))
				.append(File.separator).append(MainCommon.PathLevel_GamesData)
				.append(File.separator).append(LocalDataUrl).toString();
		}
		    
	    return LocalDataUrl;
	}
    
	/**
	 * Same rules as getLocalFileName, except that other folders go under
	 * PathLevel_GamesData_Cache. For a null folder, LIBS_DIR, PATCH_DIR and UPDATE_DIR, both
	 * methods give the same path.
	 */
	public String getLocalCacheFileName(String folderName, String fileName){
	    String LocalDataUrl = "";
	    try {
	    	if( fileName.contains(MainCommon.ApkPostFix)){
	    		int dot = fileName.lastIndexOf(".");
	    		String prefix = fileName.substring(0, dot);
	    		String postfix = fileName.substring(dot+1);
	    		Log.e(TAG, "getLocalCacheFileName oldfileName=" + fileName);
	    		Log.e(TAG, "getLocalCacheFileName prefix=" + prefix + " postfix=" + postfix);
	    		
	    		if( prefix != null && !prefix.isEmpty()
	    			&& postfix != null && postfix.equalsIgnoreCase(MainCommon.ApkPostFix) ){
	    			fileName =  new StringBuilder(prefix).append(".apk").toString();
		    		Log.e(TAG, "getLocalCacheFileName newfileName=" + fileName);
	    		}
	    	}
	    }catch (Exception e) {
			e.printStackTrace();
		}
	    	
		if(folderName == null) 
			LocalDataUrl =  fileName;
		else 
			LocalDataUrl = new StringBuilder(folderName).append(File.separator)
				.append(fileName).toString();		
		
		if( (folderName != null && folderName.equalsIgnoreCase(MainCommon.LIBS_DIR))
			|| (folderName != null && folderName.equalsIgnoreCase(MainCommon.PATCH_DIR))	
			|| (folderName != null && folderName.equalsIgnoreCase(MainCommon.UPDATE_DIR))	
			|| folderName == null ){
			LocalDataUrl = new StringBuilder(mContext.getFilesDir().toString())
				.append(File.separator).append(LocalDataUrl).toString();
		}else{
			LocalDataUrl = new StringBuilder(String.valueOf(MainCommon.mSDCardPath))
				.append(File.separator).append(MainCommon.PathLevel_GamesData_Cache)
				.append(File.separator).append(LocalDataUrl).toString();
		}
	    
	    return LocalDataUrl;
	}

	/**
	 * 检测当前文件是否为在线文件
	 * @param folderName 文件夹名称
	 * @param fileName 文件名称
	 * @return 是否存在于在线文件列表中
	 */
	public boolean CheckSingleFileValid(String folderName, String fileName){
		// An exact, case-sensitive match in olXmlMap; it stays false until compareGameXml has
		// loaded an online list.
		boolean bValid = false;
		if( olXmlMap != null && olXmlMap.size() != 0) {
			ArrayList<FileInfo> olList = olXmlMap.get(folderName);
			if( olList != null ) {
				for(int i = 0; i < olList.size(); i++){
					FileInfo olInfo = (FileInfo)olList.get(i);
					if(olInfo.fileName.equals(fileName) ) {
						bValid = true;
						break;
					}
				}
			}
		}
		
		return bValid;
	}
	    
    //读取更新配置
    public boolean ReadUpdateConfig(){
    	// Parses update_config.xml. MainDir and SubDir set the data URL, DataRootDir goes to
    	// MainCommon.SetGameDatabase, the common patch element sets UpdatePatchCommonUrl, and the
    	// element named after MainCommon.mChannel sets the channel patch URL and the launcher
    	// package fields. Any failure sets DOWNLOAD_FAIL with a short code and returns false.
    	String ConfigFile = mContext.getFilesDir().toString()+File.separator+Update.UpdateConfigName;
        
		Log.e(TAG, "ReadUpdateConfig "+ConfigFile);
		try { 
			File f = new File(ConfigFile);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	
			DocumentBuilder builder = factory.newDocumentBuilder();	
			
			Document doc = builder.parse(f);
			Element root = doc.getDocumentElement();
			
			// Emptied on every read, because loadOnlinePatchUpdateInfo appends to existing lists;
			// without this, a second run would list the patch files twice.
			if(olPatchXmlMap != null)
				olPatchXmlMap.clear();
			else
				olPatchXmlMap = new HashMap<String, ArrayList<FileInfo>>();
			
			
			NodeList Nodes = root.getChildNodes();
			for(int i = 0; i < Nodes.getLength(); i++){
				Node node = Nodes.item(i);
				
				if( node.getNodeType() == Node.ELEMENT_NODE){
					Element item = (Element) Nodes.item(i);	
					String NodeName = item.getNodeName();
					if(NodeName.equalsIgnoreCase("MainDir")) {
						UpdateMainUrl = item.getAttribute("value");
					} else if(NodeName.equalsIgnoreCase("SubDir")) {
						UpdateSubUrl = item.getAttribute("value");
					} else if(NodeName.equalsIgnoreCase("DataRootDir")) {
						MainCommon.SetGameDatabase(item.getAttribute("value"));
					} else if(NodeName.equalsIgnoreCase("yundonghui-common")) {
						UpdatePatchCommonUrl = item.getAttribute("PatchUrl");
						Log.e(TAG, "ReadUpdateConfig CommonUrl " + UpdatePatchCommonUrl);
					} else if(NodeName.equalsIgnoreCase(MainCommon.mChannel)) {
						UpdatePatchChannelUrl = item.getAttribute("PatchUrl");
						Log.e(TAG, "ReadUpdateConfig UpdatePatchUrl=" + UpdatePatchChannelUrl);
						SelfApkFile = item.getAttribute("ApkName");
						SelfApkUrl = new StringBuilder(item.getAttribute("ApkUrl"))
							.append(SelfApkFile).toString();
						
						
						// getAttribute gives "" for a missing attribute, which is treated as 0.
						// ApkVersion "12" against an installed versionCode of 10 fills
						// mApkFileInfo, while "" never counts as newer. A non-numeric value throws
						// and fails the whole read.
						String apkversion = item.getAttribute("ApkVersion");
						if( apkversion == null || apkversion.isEmpty() )
							apkversion = "0";
						String apksize = item.getAttribute("ApkSize");
						if( apksize == null || apksize.isEmpty() )
							apksize = "0";
						
					    PackageManager pm = mContext.getPackageManager();
	                    PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);  
						int mycode = pi.versionCode;
						int newcode = Integer.parseInt(apkversion);  
						Log.e("TAG", "ReadUpdateConfig, newcode=" + newcode + " mycode=" + mycode);
						
						if( newcode > mycode && SelfApkFile != null && !SelfApkFile.isEmpty() ){// 线上版本比已安装版本新
							mApkFileInfo.fileName = SelfApkFile;
							mApkFileInfo.onlinefilename = SelfApkUrl;
							mApkFileInfo.localfilename = getLocalCacheFileName(null, SelfApkFile);
							mApkFileInfo.fileSize = Integer.parseInt(apksize);
						}else{
							mApkFileInfo.fileName = "";				
							mApkFileInfo.fileSize = 0;	
						}
						
						Log.e(TAG, "ReadUpdateConfig, SelfApkFile=" + mApkFileInfo.fileName + " SelfApkUrl=" + SelfApkUrl + " apkversion=" + apkversion + " apksize=" + mApkFileInfo.fileSize);
					}
				}	
			}	
			
			// Built after the loop, so the order of elements in the file does not matter.
			UpdateDataUrl = new StringBuilder(UpdateMainUrl).append(UpdateSubUrl)
				.append(File.separator).toString();		

			Log.e(TAG, "ReadUpdateConfig, UpdateDataUrl = " + UpdateDataUrl);	
		} catch (Exception e) {
 			e.printStackTrace();
			mMD5DownloadState  = Update.DOWNLOAD_FAIL;
			mMD5ErrorMessage = GetHttpErrorMsg(e.toString());
			
			return false;
		}
		
		return true;
    }
    
	
    /**
     * Parses the common patch list and then the channel patch list into olPatchXmlMap, skipping
     * either file if it is absent. olPatchXmlMap must already exist, which ReadUpdateConfig
     * ensures.
     */
    public boolean ReadOnlinePatchMD5(){ 		
		try { 
			File Commonfile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + onlinePatchCommonXml);
			if (Commonfile.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();		
				Document doc = builder.parse(Commonfile);
				Element root = doc.getDocumentElement();
				
				loadOnlinePatchUpdateInfo(UpdatePatchCommonUrl, root);
			}
			
			File Channelfile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + onlinePatchChannelXml);	
			if (Channelfile.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();		
				Document doc = builder.parse(Channelfile);
				Element root = doc.getDocumentElement();

				loadOnlinePatchUpdateInfo(UpdatePatchChannelUrl, root);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mMD5DownloadState  = Update.DOWNLOAD_FAIL;
			mMD5ErrorMessage = GetHttpErrorMsg(e.toString());
			return false;
		}
		
		return true;
    }
    
    /**
     * Reads only the first element child of the root as the patch folder. It appends that folder's
     * files to olPatchXmlMap, with online URLs built as mainurl + folder + separator + name. An
     * empty base URL returns without change.
     */
    public void loadOnlinePatchUpdateInfo(String mainurl, Element xmlelement){
    	try {
	    	if(xmlelement == null || mainurl == null || mainurl.isEmpty() )
	    		return;
			
			{// 只取第一个补丁节点
				Node Patch = null;
				NodeList Patchs = xmlelement.getChildNodes();
				for(int i = 0; i < Patchs.getLength(); i++) {
					if(Patchs.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Patch = Patchs.item(i);//补丁游戏名节点
						break;
					}
				}
				
				
				if( Patch == null )
					return;
				
				String gameName = Patch.getNodeName(); 
				NodeList files = Patch.getChildNodes();// 文件列表
				if( files.getLength() == 0 )
					return;
				
				// When the common and channel lists name the same folder, the channel files are
				// appended after the common ones.
				ArrayList<FileInfo> list = olPatchXmlMap.get(gameName);
				if(list == null) 
					list = new ArrayList<FileInfo>();			
					
				for(int k = 0; k < files.getLength(); k++) {
					Node fileNode = files.item(k);
					if(fileNode.getNodeType() == Node.ELEMENT_NODE){
						Element file = (Element) fileNode;
						FileInfo info = new FileInfo();
						info.fileName = file.getAttribute("name");
						info.folderName = gameName;
						info.md5 = file.getAttribute("md5");	
						info.fileSize = Integer.parseInt(file.getAttribute("size"));
						info.onlinefilename = new StringBuilder(mainurl).append(info.folderName)
							.append(File.separator).append(info.fileName).toString();
			    		Log.e(TAG, "loadPatchUpdateInfo "+ info.onlinefilename + " " + info.md5);
						list.add(info);
					}
				}	
	    		Log.e(TAG, "loadPatchUpdateInfo list size="+list.size());
	    		
	    		olPatchXmlMap.put(gameName, list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Considers only the PATCH_DIR folder of the online patch lists. A file is marked
     * DOWNLOAD_FINISH when the local file exists, is non-empty and the patch list records the same
     * md5. The launcher package is appended when an update was found, and the result goes to
     * mFoldersMap. Nothing happens while olPatchXmlMap is null.
     */
    public void comparePatchXml(){
		try {
			if( olPatchXmlMap != null) {
	        	String localPatchPath = getLocalFileName(null, localPatchXml);
	        	localPatchXmlMap = loadUpdateInfo(localPatchPath);
	        	
	    		//如果本地不存在该文件
	    		if(localPatchXmlMap == null){
	        		// An unreadable patch list is deleted and replaced by an empty map, so every
	        		// patch file counts as not downloaded.
	        		File file = new File(localPatchPath);
	        		if (file.exists() && file.isFile())
	        			file.delete();        		
	        		
	        		localPatchXmlMap = new HashMap<String, ArrayList<FileInfo>>();
	    			
	        		Log.e(TAG, "not find  " + localPatchXml);
	    		}

	    		Iterator<String> oliter = olPatchXmlMap.keySet().iterator();
	    		while( oliter.hasNext() ){
	    			String key = oliter.next();
	    			
	    			// Other folders in the patch lists are ignored.
	    			if( key.equalsIgnoreCase(MainCommon.PATCH_DIR) ){
	    				ArrayList<FileInfo> onlineList = olPatchXmlMap.get(key);
	    				ArrayList<FileInfo> localFileList = localPatchXmlMap.get(key);    	    				
	    				ArrayList<FileInfo> list = new ArrayList<FileInfo>();
	    				
	    				for(int i = 0; i < onlineList.size(); i++){
	    					FileInfo olInfo = onlineList.get(i);	
	    					
	    					Log.e(TAG, "comparePatchXml file=" + olInfo.fileName + " size=" + olInfo.fileSize);
	    					
	    					File file = new File(getLocalFileName(key, olInfo.fileName));
	    					String localMd5 = getFileMD5(localFileList, olInfo.fileName);

	    					if(file!=null&&file.exists()
		        			&& file.length() != 0
	    					&&localMd5!=null&&localMd5.compareToIgnoreCase(olInfo.md5)==0){
	    						olInfo.fileState = DOWNLOAD_FINISH;
		        				list.add(olInfo);
	    	        		}else{
	    		        		Log.e(TAG, "put to mFoldersMap " + olInfo.fileName + " of " + key);
	    		        		
	    	        			list.add(olInfo);
	    	        				
	    	        			if(	(file==null || !file.exists() || file.length() == 0 )
	    	        				&& localMd5!=null&&localMd5.compareToIgnoreCase(olInfo.md5)==0 ){ // 文件丢失，但MD5却存在
	    	        				Log.e(TAG, "files is not exists, so clear md5 : key : "+key+", fileName : "+olInfo.fileName);	   
	    	        				updateLocalXml(key, olInfo.fileName, "", 0);	        					
	    	        			}
	    	        		}
	    				}
	    				
	    				if( mApkFileInfo.fileSize > 0 ) {// 启动器安装包需要更新
	        				Log.e(TAG, "comparePatchXml add mFoldersMap launch apk " + mApkFileInfo.fileName + " " + mApkFileInfo.fileSize);
	    					// The package entry is never marked finished here, so
	    					// buildTaskDownloadInfo sees patch bytes missing and sets
	    					// mNeedRestartApplication.
	    					list.add(mApkFileInfo);
	    				}
	    				
	        			mFoldersMap.put(key, list);	    
	    			}
	    		}
			}   
		} catch(Exception e) {
	        e.printStackTrace();	            
		}
	}
    
    
    /**
     * Sets DOWNLOAD_Forbidden first, then reads the three desc attributes of the maintain element.
     * A parse failure turns the state into DOWNLOAD_FAIL instead.
     */
    public boolean ReadMaintainFile(){
    	String ConfigFile = mContext.getFilesDir().toString()+File.separator+Update.MaintainFileName;

		Log.e(TAG, "ReadMaintainFile " + ConfigFile);
		mMD5DownloadState = DOWNLOAD_Forbidden;
		
		try { 
			File f = new File(ConfigFile);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	
			DocumentBuilder builder = factory.newDocumentBuilder();	
			
			Document doc = builder.parse(f);
			Element root = doc.getDocumentElement();
			
			NodeList Nodes = root.getChildNodes();
			for(int i = 0; i < Nodes.getLength(); i++){
				Node node = Nodes.item(i);
				if( node.getNodeType() == Node.ELEMENT_NODE){
					Element item = (Element) Nodes.item(i);	
					if(item.getNodeName().equalsIgnoreCase("maintain")) {
						mMaintainMessage1 = item.getAttribute("desc1");
						mMaintainMessage2 = item.getAttribute("desc2");
						mMaintainMessage3 = item.getAttribute("desc3");
					}
				}	
			}	
			
			Log.e(TAG, "ReadMaintainFile, " + mMaintainMessage1 + mMaintainMessage2 + mMaintainMessage3);
		} catch (Exception e) {
 			e.printStackTrace();
			mMD5DownloadState  = Update.DOWNLOAD_FAIL;
			mMD5ErrorMessage = GetHttpErrorMsg(e.toString());
			
			return false;
		}
		
		return true;
    }
    
    /**
     * Maps exception text to a short code by substring, checked in this order; for example
     * "java.net.SocketTimeoutException" contains "Timeout" and becomes "Error-NetTimeOut".
     * Unmatched text is returned unchanged, and null gives "Error-Unknown".
     */
    String GetHttpErrorMsg(String err){       	
    	String msg = err;	    	
    	Log.e(TAG, "HttpErrorMsg " + err);
    	
    	if(err != null ){
    		if( err.toString().contains("ENOSPC") )
    			msg = "Error-NoSpace";
    		else if( err.toString().contains("ENETUNREACH") 
    			|| err.toString().contains("EHOSTUNREACH")
    			|| err.toString().contains("UnknownHost") )
    			msg = "Error-InvalidNet";
    		else if( err.toString().contains("EBUSY") )
    			msg = "Error-SdcardBusy";
    		else if( err.toString().contains("ETIMEDOUT") 
    			|| err.toString().contains("Timeout") )
    			msg = "Error-NetTimeOut";
    		else if( err.toString().contains("ECONNRESET") )
    			msg = "Error-NetReset";
    		else if( err.toString().contains("FileNotFound") )
    			msg = "Error-FileNotFound";
    	}else
    		msg = "Error-Unknown";
    	
    	Log.e(TAG, "HttpErrorMsg2 " + msg);
    	
    	return msg;
    }
	
    /**
     * Only paths that begin with "ChannelDir$/" are filtered. "ChannelDir$/default/a.png" and a
     * path under the current MainCommon.mChannel are kept, a path under any other channel is
     * ignored, and "res/a.png" is kept. A null or empty name is always ignored.
     */
    boolean IgnoreChannelFile(String fileName){
    	boolean bIgnore = false;
    	
    	if( fileName == null || fileName.isEmpty() )
    		return true;
    	
    	//受控目录"ChannelDir$/"下只保留default和当前渠道的文件
		String[] list = fileName.split("/");// 路径分隔符
		if( list != null
			&& list.length >= 2
			&& list[0].equalsIgnoreCase("ChannelDir$") ){// 受控目录
			if( list[1].equalsIgnoreCase("default")
			    || list[1].equalsIgnoreCase(MainCommon.mChannel) )
				Log.e(TAG, "CheckChannelFile Keep " + fileName);
			else{
				bIgnore = true;
				Log.e(TAG, "CheckChannelFile Ignore " + fileName);
			}
		}
		
		return bIgnore;
    }
    
    /**
     * Thrown from the config download thread only to jump to the forbidden branch; its message is
     * the maintenance text.
     */
    class HttpForbiddenException extends Exception{
        public HttpForbiddenException (String msg) {
        	super(msg);
        }
    } 
    
    /**
     * One file entry. A null folderName means a top-level file, empty onlinefilename and
     * localfilename mean the paths are derived from the folder and name, and fileSize comes from
     * the list's size attribute.
     */
    public class FileInfo
    {
    	public FileInfo() {}

		public String fileName = "";
		public String folderName = null;
		public String md5 = "";
		public String onlinefilename = "";
		public String localfilename = "";
	    
		public int fileSize = 0;
		public int downloadSize = 0;
		public int fileState = DOWNLOAD_INIT;
	}

    /**
     * Per-task totals and state, polled by callers. totalSize comes from buildTaskDownloadInfo,
     * and the other counters are changed by the handler thread and by the download methods.
     */
    public class TaskDownloadInfo implements Serializable
    {
    	public TaskDownloadInfo() {}
    	
    	/**
    	 * Called at the start of each bulk download, so the speed and the worker counts cover only
    	 * that run; it also lifts a previous DOWNLOAD_FAIL.
    	 */
    	public void Ready(){
    		startDownloadTime = System.currentTimeMillis();
    		startDownloadSize = 0;
    		successThreadNum = 0;
    		FailThreadNum = 0;
    		
    		downloadSize = 0;
    		downloadState = DOWNLOAD_INIT;
    		downloadSpeed = 0;
    		errorMsg = "";
    		
    		nowDownloadingFile = "";
    	}
    	
    	/**
    	 * startDownloadSize counts only bytes received since Ready and feeds the speed.
    	 * downloadSize also includes files that were already finished before the start.
    	 */
    	public int startDownloadSize = 0;
    	public long startDownloadTime = 0;
    	public int successThreadNum = 0;
    	public int FailThreadNum = 0;
	 
		public int totalSize = 0;
	    public int downloadSize = 0;
	    public int downloadState = DOWNLOAD_INIT;
	    public int downloadSpeed = 0;
	    
	    public String errorMsg = "";
	    
	    /**
	     * Null until Ready runs or the first progress message arrives.
	     */
	    public String nowDownloadingFile;
	}

}
