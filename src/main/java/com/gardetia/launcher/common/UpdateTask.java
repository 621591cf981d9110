/*
 * Checks an app's update against online file manifests, then downloads the changed files with
 * several worker threads. DownloadMd5 runs in the background. It fetches each online XML manifest
 * (folders of files, each with an MD5 and a size) and merges them in list order. It then compares
 * them with the local manifest and the files on disk, and buildDownloadInfo posts
 * TASK_DOWNLOAD_READY with the totals. DownloadFile then deals the pending files round-robin to
 * mDownloadThreadNum DownloadThreads. Each thread writes a .tmp file, checks its MD5 and renames
 * it into place, reporting only through Message objects. mHandler applies every state change on
 * the thread that built this object and forwards results to UpdateManager, so the expected order
 * is construct, AddMd5File, DownloadMd5, wait for READY, then DownloadFile.
 */
package com.gardetia.launcher.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Scanner;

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

public class UpdateTask {
	public static final String TAG = "UpdateTask";
	/**
	 * Number of worker threads DownloadFile starts, and also the number of thread reports the
	 * handler waits for before it posts a final result; changing it while threads run would throw
	 * that count off.
	 */
	public static int mDownloadThreadNum = 5;

	/**
	 * Logs at error level under TAG with an "UpdateTask " prefix; the nested classes use it too,
	 * while DownloadThread.run also calls android.util.Log.e directly.
	 */
	public static void Log(String log){
		android.util.Log.e(TAG, "UpdateTask " +	log);
	}

	/**
	 * Task states, also used as Message.what codes that mHandler handles and forwards unchanged to
	 * UpdateManager.PostMessage.
	 */
	public static final int TASK_DOWNLOAD_NONE = 200;
	public static final int TASK_DOWNLOAD_READY = 201;
	public static final int TASK_DOWNLOADING = 202;
	public static final int TASK_DOWNLOAD_SUCCESS = 203;
	public static final int TASK_DOWNLOAD_FAIL = 204;
	public static final int TASK_DOWNLOAD_FORBIDDEN = 205;
	public static final int TASK_DOWNLOAD_ABORT = 206;
	public static final int TASK_DOWNLOAD_WARNING = 207;
	public static final int TASK_DOWNLOAD_SAVEMD5 = 208;
	/**
	 * Speed base: bytes reported since DownloadFile started, divided by the seconds since then;
	 * unlike mDownloadSize, this leaves out files that were already up to date.
	 */
	public long mStartDownloadTime = 0;
	public int mStartDownloadSize = 0;
	public int mSuccessThreadNum = 0;
	public int mFailThreadNum = 0;
	/**
	 * Byte totals; IsNeedDownload compares them, and the READY message overwrites both with the
	 * values from buildDownloadInfo.
	 */
	public int mTotalSize = 0;
	public int mDownloadSize = 0;
	public int mDownloadState = 0;
	public int mDownloadSpeed = 0;
	public String mTaskName = "";
	/**
	 * Last reported file and last error, kept so a failure posted after all threads report can
	 * repeat the file name, URL and message of the last thread that failed.
	 */
	public String mNowDownloadingFile = "";
	public String mNowErrorFileName = "";
	public String mNowErrorFileURL = "";

	/**
	 * Local manifest name; LoadMd5 reads it from getFilesDir(), and getLocalFileName(null, name)
	 * used by the writers resolves to the same directory.
	 */
	public String mMd5LocalFile = "";
	public String mErrorMsg = "";
	public String mWarningMsg = "";
	/**
	 * Online manifests to fetch, in order; MergeMd5 lets entries from later manifests replace
	 * earlier ones.
	 */
	public ArrayList<MD5UrlInfo> mMainOnlineUrlList = new ArrayList<MD5UrlInfo>();
	/**
	 * Set by onDownloading when a file name contains the marker it checks; Init does not clear it.
	 */
	public boolean mNeedRestartApplication = false; 

	public Context mContext = null;
	public UpdateManager mUpdateManager = null;

	/**
	 * Folder name to file entries, each with fileState 1 (up to date) or 0 (to download); filled
	 * by CompareMd5 and read by buildDownloadInfo.
	 */
	public HashMap<String, ArrayList<FileInfo> > AllFoldersMap = new HashMap<String,ArrayList<FileInfo>>();
	/**
	 * Files still to fetch, filled by buildDownloadInfo and AddUpdateFile and split across threads
	 * by DownloadFile.
	 */
	public ArrayList<FileInfo> AllDownloadFileList = new ArrayList<FileInfo>();

	/**
	 * mHandler is built by its field initializer before this body runs, using the Looper of the
	 * calling thread, so the constructor must run on a thread that has one.
	 */
	public UpdateTask(Context con, UpdateManager manager, String taskname, String localmd5file) {
		mContext = con;
		mTaskName = taskname;
		mUpdateManager = manager;
		mMd5LocalFile = localmd5file;
		if ( mMd5LocalFile == null ){
			mMd5LocalFile = "";
		}
		Init();
	}

	public class MD5UrlInfo {
		public String MainUrl = "";
		public String OnlineDownloadMd5File = "";
		public String OnlineSaveMd5File = "";

		public MD5UrlInfo(String url, String downloadfile, String savefile){
			if ( url != null && !url.isEmpty() ){
				MainUrl = url;
				if ( !MainUrl.endsWith(File.separator) ){
					MainUrl += File.separator;
				}
			}else{
				MainUrl = "null/";
			}
			OnlineDownloadMd5File = (downloadfile==null) ? "null" : downloadfile;
			OnlineSaveMd5File = (savefile==null) ? "null" : savefile;
		}
	}

	/**
	 * Drops the entry if any of the three values is null or empty, so entries added here never
	 * reach MD5UrlInfo's "null" fallbacks.
	 */
	public void AddMd5File(String url, String downloadfile, String savefile){
		if ( url == null || url.isEmpty()
				|| downloadfile == null || downloadfile.isEmpty()
				|| savefile == null || savefile.isEmpty()
				){
			return;
		}
		Log("AddMd5File " + url);
		mMainOnlineUrlList.add(new MD5UrlInfo(url, downloadfile, savefile));
	}

	/**
	 * Resets per-run state before a new check; the manifest list, mWarningMsg and
	 * mNeedRestartApplication are kept.
	 */
	public void Init(){

		AllFoldersMap.clear();
		AllDownloadFileList.clear();
		mStartDownloadTime = 0;
		mStartDownloadSize = 0;
		mSuccessThreadNum = 0;
		mFailThreadNum = 0;
		mTotalSize = 0;
		mDownloadSize = 0;
		mDownloadState = TASK_DOWNLOAD_NONE;
		mDownloadSpeed = 0;
		mErrorMsg = "";
		mNowDownloadingFile = "";
		mNowErrorFileName = "";
		mNowErrorFileURL = "";
	}

	/**
	 * These status checks only read mDownloadState; the handler and DownloadFile are what move it
	 * between states.
	 */
	public boolean IsFinish(){
		return mDownloadState == TASK_DOWNLOAD_SUCCESS;
	}

	public boolean IsFail(){
		return mDownloadState == TASK_DOWNLOAD_FAIL;
	}

	public boolean IsProgress(){
		return mDownloadState == TASK_DOWNLOADING;
	}

	public boolean IsReady(){
		return mDownloadState == TASK_DOWNLOAD_READY;
	}

	public void  SetReady(){
		mDownloadState = TASK_DOWNLOAD_READY;
	}

	/**
	 * Queues an extra file with an explicit download URL and an empty folder, so
	 * getLocalCacheFileName stores it in the files dir; a later READY message replaces mTotalSize
	 * with the total from buildDownloadInfo.
	 */
	public void AddUpdateFile(String filename, String olFileUrl, int size){
		FileInfo file = new FileInfo();
		file.fileName = filename;
		file.onlinefilename = olFileUrl;
		file.fileSize = size;
		mTotalSize += size;
		AllDownloadFileList.add(file);
	}

	/**
	 * THREAD_DOWNLOAD_* codes stay inside this class; the handler turns the per-thread reports
	 * into a single TASK_DOWNLOAD_SUCCESS or TASK_DOWNLOAD_FAIL.
	 */
	private static final int FILE_DOWNLOAD_SUCCESS = 1;  
	private static final int FILE_DOWNLOAD_FAIL = 0;  
	private static final int THREAD_DOWNLOAD_FAIL = 101;
	private static final int THREAD_DOWNLOAD_SUCCESS = 100;
	/**
	 * Every counter and state change from the worker threads comes through here, so all of them
	 * are changed on one thread even though messages arrive from many threads.
	 */
	private Handler mHandler = new Handler() {  
		public void handleMessage(Message msg) {
			int code = msg.what;
			Bundle data = msg.getData();          
			// Message.getData creates an empty Bundle when none was set, so codes sent without
			// data, such as THREAD_DOWNLOAD_SUCCESS, still get past this check.
			if(data != null){
				Log("UpdateTask Message code = " + code);
				// Totals come from buildDownloadInfo; for example, a total of 1000 with 600
				// already valid leaves 400 to download and IsNeedDownload true.
				if ( code == TASK_DOWNLOAD_READY ){
					mTotalSize = data.getInt("TotalSize", 0);
					mDownloadSize = data.getInt("DownloadSize", 0);
					mDownloadState = TASK_DOWNLOAD_READY;
					mUpdateManager.PostMessage(msg);
				}else if ( code == TASK_DOWNLOADING ){
					if ( data != null ){
						mNowDownloadingFile = data.getString("FileName", "");
						int downloadsize = data.getInt("DownloadSize", 0);
						mDownloadSize += downloadsize;
						mStartDownloadSize += downloadsize;
						mDownloadSpeed = (int)(mStartDownloadSize / ( ( System.currentTimeMillis() - mStartDownloadTime )/1000.0f));
						mUpdateManager.PostMessage(msg);
					}
					// DownloadFile already sets TASK_DOWNLOADING directly; this covers progress
					// that arrives while the state is still READY.
					if ( mDownloadState == TASK_DOWNLOAD_READY ){
						mDownloadState = TASK_DOWNLOADING;
					}
				}else if ( code == TASK_DOWNLOAD_SAVEMD5 ){
					if ( data != null ){
						String folder = data.getString("FolderName", "");
						String filename = data.getString("FileName", "");
						String md5 = data.getString("MD5", "");
						int size = data.getInt("FileSize", 0);
						updateLocalXml(folder, filename, md5, size);
					}
				}else if ( code == TASK_DOWNLOAD_SUCCESS ){
					// Stores the final state before forwarding, so UpdateManager sees IsFinish()
					// return true while it handles the message.
					mDownloadState = TASK_DOWNLOAD_SUCCESS;
					mUpdateManager.PostMessage(msg);
				}else if ( code == TASK_DOWNLOAD_FAIL ){
					mNowErrorFileName = data.getString("FileName", "");
					mNowErrorFileURL = data.getString("FileURL", "");
					mErrorMsg = data.getString("Error", "");
					mDownloadState = TASK_DOWNLOAD_FAIL;
					mUpdateManager.PostMessage(msg);
				}else if ( code == TASK_DOWNLOAD_WARNING ){
					mWarningMsg = data.getString("Warning", "");
					mUpdateManager.PostMessage(msg);
				}else if ( code == THREAD_DOWNLOAD_SUCCESS ){
					mSuccessThreadNum++;
					if ( mSuccessThreadNum == mDownloadThreadNum ){
						onDownloadFinish();
					}else if ( (mSuccessThreadNum + mFailThreadNum) == mDownloadThreadNum ){
						onDownloadFail(mNowErrorFileName, mNowErrorFileURL, mErrorMsg);
					}

				}else if ( code == THREAD_DOWNLOAD_FAIL ){
					// The error fields are recorded before counting, so the FAIL that the last
					// report sends carries this thread's file and message.
					mNowErrorFileName = data.getString("FileName", "");
					mNowErrorFileURL = data.getString("FileURL", "");
					mErrorMsg = data.getString("Error", "");
					mFailThreadNum++;
					if ( (mSuccessThreadNum + mFailThreadNum) == mDownloadThreadNum ){
						onDownloadFail(mNowErrorFileName, mNowErrorFileURL, mErrorMsg);
					}
				}
			}        
		}        
	};  
	/**
	 * The on* senders only build and queue a message, so the worker threads can call them; the
	 * fields change later, when mHandler runs.
	 */
	public void onDownloadReady(int totalsize, int downloadsize){				
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOAD_READY;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		bundle.putInt("DownloadSize", downloadsize);
		bundle.putInt("TotalSize", totalsize);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadInit taskName=" + mTaskName);
	}

	public void onDownloadFinish(){				
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOAD_SUCCESS;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadFinish taskName=" + mTaskName);
	}	

	/**
	 * FileSize carries the bytes actually written, not the size declared in the manifest.
	 */
	public void onDownloadSaveMd5(FileInfo file, int downloadsize){		
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOAD_SAVEMD5;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		bundle.putString("FileName", file.fileName);
		bundle.putString("FolderName", file.folderName);
		bundle.putString("MD5", file.md5);
		bundle.putInt("FileSize", downloadsize);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Called before the file is fetched; the restart flag is set from the file name alone,
	 * whatever the download's outcome.
	 */
	public void onDownloading(FileInfo file, int downloadsize){		
		if ( file.fileName.contains("gardetia-launcher-common.jiajiadexfile") ){
			Log("download finish need restart application, file=" + file.fileName); 
			mNeedRestartApplication = true;		
		}
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOADING;
		Bundle bundle = new Bundle();  
		bundle.putInt("DownloadSize", downloadsize);
		bundle.putString("TaskName", mTaskName);
		bundle.putString("FileName", file.fileName);		
		bundle.putString("FolderName", file.folderName);
		bundle.putString("MD5", file.md5);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloading taskName=" + mTaskName + " filename=" + file.fileName);
	}	
	
	/**
	 * FileURL is not set, so the handler records an empty mNowErrorFileURL for this failure.
	 */
	public void onDownloadForbidden(String filename, String err){				
		Message msg = mHandler.obtainMessage();  
		// Reported as a failure, so the listener shows the maintenance dialog.
		msg.what = TASK_DOWNLOAD_FAIL;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		bundle.putString("FileName", filename);
		bundle.putString("Error", err);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadFail taskName=" + mTaskName + " filename=" + filename + " Error=" + err);
	}	
	
	/**
	 * Posts the final FAIL directly, without the per-thread counts; DownloadMd5 uses it, and so
	 * does the handler once the last thread has reported.
	 */
	public void onDownloadFail(String filename, String Url, String err){				
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOAD_FAIL;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		bundle.putString("FileName", filename);
		bundle.putString("FileURL", Url);	
		bundle.putString("Error", err);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadFail taskName=" + mTaskName + " filename=" + Url + " Error=" + err);
	}	
	
	/**
	 * The warning text starts with the file name; ReadHttpFile sends one on each attempt that ends
	 * in a general exception, so one file can produce up to three.
	 */
	public void onDownloadWarning(String filename, String warning){				
		Message msg = mHandler.obtainMessage();  
		msg.what = TASK_DOWNLOAD_WARNING;
		Bundle bundle = new Bundle();  
		bundle.putString("TaskName", mTaskName);
		bundle.putString("FileName", filename);
		bundle.putString("Warning", filename + " " + warning);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadWarning taskName=" + mTaskName + " filename=" + filename + " Error=" + warning);
	}
	
	/**
	 * Sent without a bundle; the handler reads no fields for this code, only counts it.
	 */
	public void onDownloadThreadFinish(){				
		Message msg = mHandler.obtainMessage();  
		msg.what = THREAD_DOWNLOAD_SUCCESS;
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadThreadFinish taskName=" + mTaskName);
	}
	
	/**
	 * Per-thread failure; unlike onDownloadFail this only counts toward the thread total and posts
	 * nothing final by itself.
	 */
	public void onDownloadThreadFail(String filename, String Url, String err){				
		Message msg = mHandler.obtainMessage();  
		msg.what = THREAD_DOWNLOAD_FAIL;
		Bundle bundle = new Bundle();  
		bundle.putString("FileName", filename);
		bundle.putString("FileURL", Url);
		bundle.putString("Error", err);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		Log("UpdateTask send onDownloadFail taskName=" + mTaskName + " filename=" + filename);
	}

	/**
	 * Runs on its own thread. For each source it deletes the old saved copy, downloads the
	 * manifest, turns HTTP 403 into HttpForbiddenException, parses it and merges it. Any exception
	 * stops the remaining sources and posts FAIL; success ends with buildDownloadInfo posting
	 * READY.
	 */
	public void DownloadMd5() {
		new Thread() {
			@Override
			public void run() {
				// Declared outside the try so the catch can report which URL was being fetched.
				String strUrl = "";
				try{          
					HashMap<String,ArrayList<FileInfo> > OnlineFileMap = new HashMap<String,ArrayList<FileInfo> >();
					for ( MD5UrlInfo md5url : mMainOnlineUrlList ){
						strUrl = md5url.MainUrl + md5url.OnlineDownloadMd5File;
						Log("UpdateTask downloadMD5 url=" + strUrl);

						// The old copy is removed first, so a failed download cannot leave a stale
						// manifest for LoadMd5 to read.
						File file = new File(mContext.getFilesDir().getAbsoluteFile() + File.separator + md5url.OnlineSaveMd5File);
						if(file.exists()){
							file.delete();    
						}        
						if( strUrl.isEmpty() ){
						}else{
							URL url = new URL(strUrl);                                 
							HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
							con.setConnectTimeout(30*1000);
							con.setReadTimeout(30*1000);
							Log("UpdateTask con=" + con + " HeaderFields=" + con.getHeaderFields());
							con.connect();
							// A 403 is treated as server maintenance rather than a plain network
							// error.
							if ( con.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN ){
								throw new HttpForbiddenException("Error-Forbidden-Maintain");
							}
							// openFileOutput writes under getFilesDir(), the same place deleted
							// above and read by LoadMd5.
							try (InputStream in = con.getInputStream();
									FileOutputStream out = mContext.openFileOutput(md5url.OnlineSaveMd5File, Context.MODE_PRIVATE)) {
								byte[] buffer = new byte[1024];  
								int temp; 
								while ((temp = in.read(buffer))!=-1) {    
									out.write(buffer, 0, temp);    
								}    
							}
							Log("UpdateTask downloadMD5 Success, url=" + strUrl);
						} 
						
						// LoadMd5 returns null both when the file is absent and when it cannot be
						// parsed.
						HashMap<String,ArrayList<FileInfo> > Main1Map = LoadMd5(md5url.MainUrl, md5url.OnlineSaveMd5File);
						// a downloaded list that can't be read fails the check, as a damaged file does
						if ( Main1Map == null && !strUrl.isEmpty() ){
							throw new Exception(md5url.OnlineDownloadMd5File + " MD5Error");
						}
						MergeMd5(OnlineFileMap, Main1Map); 
					}
					// The local manifest is loaded with an empty base URL; only its MD5 values are
					// used, by CompareMd5.
					HashMap<String,ArrayList<FileInfo> > LocalMap = LoadMd5("", mMd5LocalFile);
					CompareMd5(OnlineFileMap, LocalMap);   
					buildDownloadInfo();
				}catch (HttpForbiddenException e) {  
					e.printStackTrace(); 
					// The fixed name "update_ol.xml" is reported as the failing file for any
					// manifest source.
					onDownloadForbidden("update_ol.xml", GetHttpErrorMsg(e.toString()));
					Log("UpdateTask downloadMD5 Forbidden, " + strUrl);        	  
				} catch (Exception e) {          
					e.printStackTrace(); 
					onDownloadFail("update_ol.xml", strUrl, GetHttpErrorMsg(e.toString()));
					Log("UpdateTask downloadMD5 fail, " + strUrl);        	  
				}
			}
		}.start();
	}

	/**
	 * Starts the clock for speed, then deals files round-robin: 12 files on 5 threads gives
	 * threads 0 and 1 three each (indices 0,5,10 and 1,6,11) and threads 2 to 4 two each. A thread
	 * with an empty share still starts and reports success at once, which the handler needs to
	 * reach its count.
	 */
	public void DownloadFile() {
		Log("UpdateTask DownloadFile  " + mTaskName);

		mStartDownloadTime = System.currentTimeMillis();
		mDownloadState = TASK_DOWNLOADING;

		ArrayList<ArrayList<FileInfo> > filesarray = new ArrayList<ArrayList<FileInfo>>();
		for( int i = 0;i < mDownloadThreadNum;i ++ ){
			filesarray.add(new ArrayList<FileInfo>());
		}
		int allsize = AllDownloadFileList.size();

		for( int fileIdx = 0;fileIdx < allsize;fileIdx ++ ){
			filesarray.get(fileIdx % mDownloadThreadNum).add(AllDownloadFileList.get(fileIdx));
		}
		for ( int i = 0;i < mDownloadThreadNum;i ++ ){
			new DownloadThread(filesarray.get(i)).start();
		}
	}


	/**
	 * Expects a root element whose child elements are folders, named by tag, each holding file
	 * elements with name, md5 and size attributes. Returns null if the file is missing or on any
	 * error, including a non-numeric size. Each entry's onlinefilename is mainurl + folder +
	 * separator + name.
	 */
	public HashMap<String,ArrayList<FileInfo> > LoadMd5(String mainurl, String md5filename){

		DocumentBuilder builder;
		HashMap<String,ArrayList<FileInfo> > filemap = null;
		try {
			File md5file = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + md5filename);
			if(!md5file.exists()){
				return filemap;        	   
			}	        

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(md5file);
			Element root = doc.getDocumentElement();
			NodeList folders = root.getChildNodes();
			filemap = new HashMap<String,ArrayList<FileInfo> >();

			Log("LoadMd5 root=" + folders.toString() + " len=" + folders.getLength());   	

			for(int i = 0;i< folders.getLength();i++){
				Node folder = folders.item(i);
				if(folder.getNodeType()==Node.ELEMENT_NODE){
					String foldername = folder.getNodeName();
					NodeList files = folder.getChildNodes();				    	    
					// A folder element with no child nodes at all is left out of the map.
					if ( files.getLength() == 0 ){
						continue;
					}else{
						ArrayList<FileInfo> list = new ArrayList<FileInfo>();
						for(int j = 0;j< files.getLength();j++){
							Node fileNode = files.item(j);
							if(fileNode.getNodeType()==Node.ELEMENT_NODE){
								Element file = (Element) fileNode;
								FileInfo info = new FileInfo();
								info.fileName = file.getAttribute("name");
								info.folderName = foldername;
								info.md5 = file.getAttribute("md5");
								info.fileSize = Integer.parseInt(file.getAttribute("size"));	
								info.onlinefilename = getOnlineFileName(mainurl, info.folderName, info.fileName);    
								list.add(info);
							}
						}
						filemap.put(foldername, list);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			filemap = null;
		}
		return filemap;
	}
	/**
	 * Merges md5map2 into md5map1 in place. New folders are added by reference; a file with the
	 * same name and folder (case-sensitive) is overwritten field by field, and others are
	 * appended. An exception is logged and leaves the merge partly done.
	 */
	public void MergeMd5(HashMap<String,ArrayList<FileInfo> > md5map1, HashMap<String,ArrayList<FileInfo> > md5map2){
		Log("MergeMd5 start, " + mTaskName);
		if ( md5map1 == null || md5map2 == null ){
			return;
		}
		try{
			Iterator<Entry<String, ArrayList<FileInfo> > > it = md5map2.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, ArrayList<FileInfo>> entry = it.next();
				String key = entry.getKey();
				if ( !md5map1.containsKey(key)){
					md5map1.put(key, md5map2.get(key));
					Log("MergeMd5 put key " + key + ", " + mTaskName);
				}else{
					ArrayList<FileInfo> list1 = md5map1.get(key);
					ArrayList<FileInfo> list2 = md5map2.get(key);
					for ( FileInfo file2 : list2 ){
						boolean bfind = false;
						for ( FileInfo file1 : list1 ){
							if ( file1.IsSameFile(file2) ){
								bfind = true;
								file1.CopyFrom(file2);
								Log("MergeMd5 replace file " + file2.fileName + ", " + mTaskName);
								break;
							}
						}
						if ( !bfind ) {
							list1.add(file2);
							Log("MergeMd5 add file " + file2.fileName + ", " + mTaskName);
						}
					}
				}
			}            	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets fileState 1 when the local file exists, is not empty, and the local manifest lists the
	 * same MD5 ignoring case; the file on disk is not hashed. A null onlineMap leaves
	 * AllFoldersMap empty, so nothing is queued. A null localMap keeps every entry at fileState 0,
	 * the value set by parsing, so everything is downloaded.
	 */
	public void CompareMd5 (HashMap<String,ArrayList<FileInfo> > onlineMap, HashMap<String,ArrayList<FileInfo> > localMap) {

		try{
			Log("UpdateTask CompareMd5");
			if(onlineMap == null ){
				Log("UpdateTask not find onlineMap");
			}else if(localMap == null){
				AllFoldersMap = onlineMap;
				Log("UpdateTask not find localMap");
			}else{
				Iterator<Entry<String, ArrayList<FileInfo> > > it = onlineMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, ArrayList<FileInfo> > entry = it.next();
					String key = entry.getKey();
					ArrayList<FileInfo> folderInfo = entry.getValue();
					ArrayList<FileInfo> LocalFolder = localMap.get(key);
					// getLocalFileName with a null name gives the folder's own path.
					File folder = new File(getLocalFileName(key,null));

					if ( folder.exists() && folder.isDirectory() ){
						ArrayList<FileInfo> list = new ArrayList<FileInfo>();

						for(int i = 0;i< folderInfo.size();i++){

							FileInfo olInfo = folderInfo.get(i);
							// Downloads are written through getLocalCacheFileName, which for
							// folders outside the files dir uses PathLevel_GamesData_Cache rather
							// than the PathLevel_GamesData base checked here.
							File file = new File(getLocalFileName(key,olInfo.fileName));
							String localMd5 = getFileMD5(LocalFolder,olInfo.fileName);
							if (file != null && file.exists() && file.length() != 0 && localMd5 != null
									&& localMd5.compareToIgnoreCase(olInfo.md5) == 0) {
								olInfo.fileState = 1;
								list.add(olInfo);

							} else {
								Log("UpdateTask  put to mFoldersMap " + olInfo.fileName + " of " + key);
								olInfo.fileState = 0;
								list.add(olInfo);

							}

						}
						AllFoldersMap.put(key, list);
					}else{
						Log("UpdateTask not find  " + folder.getAbsolutePath());
						AllFoldersMap.put(key, folderInfo);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True when the "/"-split path has at least two parts and the first equals LIBS_DIR exactly,
	 * with case; a single-part name is never treated as a libs path.
	 */
	boolean IsGameLibsDir(String fileName){
		boolean result = false;
		if ( fileName == null || fileName.isEmpty() ){
		}else{
			try{
				String[] list = fileName.split("/");
				if ( list!=null && list.length >= 2 ){
					if ( list[0].equals(MainCommon.LIBS_DIR) ){
						Log("UpdateTask IsGameLibs " + fileName);
						result = true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns true, meaning skip, for "ChannelDir$/<x>/..." when x is neither "default" nor
	 * MainCommon.mChannel, ignoring case, and also for a null or empty name;
	 * "ChannelDir$/default/a.png" is kept.
	 */
	boolean IgnoreChannelFile(String fileName){
		boolean result = true;
		if ( fileName == null || fileName.isEmpty() ){
		}else{
			try{
				String[] list = fileName.split("/");
				if ( list!=null && list.length >= 2 ){
					if ( list[0].equalsIgnoreCase("ChannelDir$") ){
						if ( list[1].equalsIgnoreCase("default") || list[1].equalsIgnoreCase(MainCommon.mChannel) ){
							result = false;
							Log("UpdateTask CheckChannelFile Keep " + fileName);
						}else{
							Log("UpdateTask CheckChannelFile Ignore " + fileName);
						}
					}else{
						result = false;
					}
				}else{
					result = false;
				}
			}catch(Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Returns true, meaning skip, for any path of two or more parts whose first part is
	 * "DynamicData" ignoring case, and for a null or empty name.
	 */
	boolean IgnoreDynamicDataFile(String fileName){
		boolean result = true;
		if ( fileName == null || fileName.isEmpty() ){
		}else{
			try{
				String[] list = fileName.split("/");
				if ( list!=null && list.length >= 2 ){
					if ( list[0].equalsIgnoreCase("DynamicData") ){						
						Log("UpdateTask IgnoreDynamicDataFile " + fileName);
					}else{
						result = false;
					}
				}else{
					result = false;
				}
			}catch(Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns the MD5 of the first entry whose name matches ignoring case, or null; CompareMd5
	 * treats null as out of date.
	 */
	public String getFileMD5(ArrayList<FileInfo> list,String fileName){
		if(list != null){
			for (int i=0;i<list.size();i++){
				FileInfo info = list.get(i);
				if(info.fileName.compareToIgnoreCase(fileName) == 0){
					return info.md5;
				}
			}
		}
		return null;
	}

	private String getOnlineFileName(String mainurl, String folderName,String fileName){
		if ( mainurl == null ){
			mainurl = "null/";
		}
		if ( folderName!=null && !folderName.isEmpty() ){
			fileName = folderName + File.separator + fileName; 
		}
		return mainurl + fileName;
	}

	/**
	 * Applies convertApkPostFix, then maps a libs path straight into the files dir. Otherwise it
	 * joins folder and name; LIBS, PATCH and UPDATE folders (ignoring case) or no folder go under
	 * the files dir, and any other folder goes under mSDCardPath/PathLevel_GamesData. ("Lobby",
	 * "a.png") gives .../PathLevel_GamesData/Lobby/a.png, and (null, "x.xml") gives
	 * filesDir/x.xml.
	 */
	public String getLocalFileName(String folderName,String fileName){

		fileName = convertApkPostFix(fileName);

		if ( IsGameLibsDir(fileName) ){
			return mContext.getFilesDir().getAbsolutePath() + File.separator + fileName;
		}else{
			if (folderName==null && fileName==null){
				fileName = "";
			}else if ( folderName==null || folderName.isEmpty() ){
			}else{
				if ( fileName == null || fileName.isEmpty() ){
					fileName = folderName;
				}else{
					fileName =folderName + File.separator + fileName;
				}
			}
			// && binds tighter than ||, so this reads: folder is one of the three named ones, or
			// folder is null, or folder is empty.
			if ( folderName != null && (folderName.equalsIgnoreCase(MainCommon.LIBS_DIR) || folderName.equalsIgnoreCase(MainCommon.PATCH_DIR)  || folderName.equalsIgnoreCase(MainCommon.UPDATE_DIR)) 
					|| folderName == null || folderName.isEmpty() ){
				return mContext.getFilesDir().toString() + File.separator + fileName;	
			}else{
				return MainCommon.mSDCardPath +  File.separator + MainCommon.PathLevel_GamesData + File.separator + fileName;
			}			
		}		
	}
	
	/**
	 * Same layout as getLocalFileName, but the SD card branch uses PathLevel_GamesData_Cache.
	 * Every result passes through resolveInsideDir, whose IllegalArgumentException lands in
	 * DownloadThread.run's catch and is reported as a thread failure.
	 */
	public String getLocalCacheFileName(String folderName,String fileName){

		fileName = convertApkPostFix(fileName);
		if ( IsGameLibsDir(fileName) ){
			return resolveInsideDir(mContext.getFilesDir().getAbsolutePath(), fileName);
		}else{
			if ( folderName!=null && !folderName.isEmpty() ){
				fileName = folderName + File.separator + fileName; 
			}

			if ( folderName != null && (folderName.equalsIgnoreCase(MainCommon.LIBS_DIR) || folderName.equalsIgnoreCase(MainCommon.PATCH_DIR)  || folderName.equalsIgnoreCase(MainCommon.UPDATE_DIR))
					|| folderName == null || folderName.isEmpty() ){
				return resolveInsideDir(mContext.getFilesDir().toString(), fileName);	
			}else{
				return resolveInsideDir(MainCommon.mSDCardPath +  File.separator + MainCommon.PathLevel_GamesData_Cache, fileName);
			}
		}
	}

	/**
	 * Canonicalises both paths and accepts the target only if it equals the base or starts with
	 * the base plus a separator. The separator stops a sibling such as ".../files2" matching
	 * ".../files", and base /data/files with "../x" resolves to /data/x and is rejected. It
	 * returns the uncanonicalised path, and a null name skips the check.
	 */
	private String resolveInsideDir(String baseDir, String fileName){
		String path = baseDir + File.separator + fileName;
		if ( fileName == null ){
			return path;
		}
		try{
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			if ( !targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator) ){
				throw new IllegalArgumentException("Invalid file name " + fileName);
			}
		}catch(IOException e){
			throw new IllegalArgumentException("Invalid file name " + fileName, e);
		}
		return path;
	}
	
	
	/**
	 * Renames "game." + ApkPostFix to "game.apk" when the text after the last dot equals
	 * ApkPostFix, ignoring case. A name with no dot throws inside the try and comes back
	 * unchanged, as does one with an empty prefix.
	 */
	private String convertApkPostFix(String fileName){
		try{
			if ( fileName!=null && fileName.contains(MainCommon.ApkPostFix) ){
				int dot = fileName.lastIndexOf(".");
				String prefix = fileName.substring(0, dot);
				String postfix = fileName.substring(dot+1);
				Log("UpdateTask getLocalCacheFileName oldfileName=" + fileName);
				Log("UpdateTask getLocalCacheFileName prefix=" + prefix + " postfix=" + postfix);
				if ( prefix!=null && !prefix.isEmpty() ){
					if ( postfix!=null && postfix.equalsIgnoreCase(MainCommon.ApkPostFix) ){
						fileName = prefix + ".apk";
						Log("UpdateTask getLocalCacheFileName newfileName=" + fileName);
					}
				}
			}        	
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
	

	/**
	 * Records one saved file in the local manifest, creating it with a GamesData root if it is
	 * absent. It updates only the md5 of an entry whose name matches ignoring case, or appends a
	 * new File element, then rewrites the whole file. On any error the manifest keeps its old MD5,
	 * so the next CompareMd5 queues the file again.
	 */
	public void updateLocalXml (String folderName, String fileName, String fileMd5, int fileSize) { 
		Log("updateLocalXml : Md5File=" + mMd5LocalFile + " folder=" + folderName + " file=" + fileName + " md5=" + fileMd5 + " size=" + fileSize);
		Document doc;
		Element root,file;
		Node node;
		NodeList folders;
		NodeList files;
		String name,md5;
		boolean bFound;        	
		Transformer tf;
		try{
			// Files with an empty folder, such as the APK entry and AddUpdateFile entries, stop
			// here, so their MD5 is never recorded.
			if (folderName==null || fileName==null || folderName.length()==0 || fileName.length()==0){
				return ;
			}			
			String localUpdateFileName = getLocalFileName(null,mMd5LocalFile);
			File file1 = new File(localUpdateFileName);           
			if ( !file1.exists() ) {
				MainCommon.makeDirs(localUpdateFileName);
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				root = doc.createElement("GamesData");
				doc.appendChild(root);
			} else {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file1);
				root = doc.getDocumentElement(); 
			}
			node = null;
			// getElementsByTagName searches every descendant, and only the first match is used.
			folders = root.getElementsByTagName(folderName);
			if ( folders.getLength() > 0 ){
				node = folders.item(0);
			}
			if ( node == null ){
				node = doc.createElement(folderName);
				root.appendChild(node);
			}
			bFound = false;
			files = node.getChildNodes();
			for(int i = 0;i< files.getLength();i++){
				Node fileNode = files.item(i);
				if(fileNode.getNodeType()==Node.ELEMENT_NODE){
					file = (Element) fileNode;
					name = file.getAttribute("name");
					md5 = file.getAttribute("md5");
					if ( name.compareToIgnoreCase(fileName) == 0 ){
						if ( md5.compareToIgnoreCase(fileMd5) != 0 ){
							file.setAttribute("md5", fileMd5);
						}
						bFound = true;
						break;
					}
				}
			}
			if ( !bFound ){
				file = doc.createElement("File");
				file.setAttribute("name", fileName);
				file.setAttribute("md5", fileMd5);
				file.setAttribute("size", ""+fileSize);
				node.appendChild(file);
			}         	            
			tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(new DOMSource(doc), new StreamResult(file1));

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Walks the allowed folders in fixed order, so other folders in AllFoldersMap are ignored, and
	 * skips filtered channel and dynamic-data files. Folders with files of 100 bytes (state 1) and
	 * 50 bytes (state 0) give total 150, downloaded 100 and one queued file. Ends by posting READY
	 * through onDownloadReady.
	 */
	public void buildDownloadInfo() {	
		ArrayList<FileInfo> list;
		FileInfo file;
		int totalsize = 0;
		int downloadsize = 0;

		ArrayList<String> validFolderList = new ArrayList<String>();
		validFolderList.add(MainCommon.PATCH_DIR);
		validFolderList.add(MainCommon.ENGINE_DIR);
		validFolderList.add(MainCommon.DEAMON_DIR);
		validFolderList.add(MainCommon.UPDATE_DIR);
		validFolderList.add(MainCommon.LIBS_DIR);
		if ( !MainCommon.isStartGardetiaV6() ){
			validFolderList.add(MainCommon.COMMON_DIR);
			validFolderList.add(MainCommon.MALLS_DIR);
			validFolderList.add(MainCommon.LOBBY_DIR);
		}else{
			validFolderList.add(MainCommon.COMMONV6_DIR);
			validFolderList.add(MainCommon.LOBBYV6_DIR);	
			validFolderList.add(MainCommon.ServiceV6_DIR);
		}
		// This loop only logs the folder names found.
		Iterator<Entry<String, ArrayList<FileInfo>>> it = AllFoldersMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ArrayList<FileInfo> > entry = it.next();
			String key = entry.getKey();
			Log("AllFoldersMap fold=" + key);
		}
		for ( String taskname : validFolderList ){
			list = AllFoldersMap.get(taskname);
			if ( list != null ){
				for ( FileInfo info1 : list ){
					if ( IgnoreChannelFile(info1.fileName) || IgnoreDynamicDataFile(info1.fileName) ){
						continue;
					}
					if ( info1.fileState != 1 ){
						file = new UpdateTask.FileInfo();
						file.fileName = info1.fileName;
						// The folder is set from the allowed-list key, which getLocalCacheFileName
						// later uses to pick the storage base.
						file.folderName = taskname;
						file.md5 = info1.md5;
						file.fileSize = info1.fileSize;
						file.onlinefilename = info1.onlinefilename;
						file.localfilename = info1.localfilename;
						AllDownloadFileList.add(file);

					}else{
						downloadsize += info1.fileSize;
					}
					totalsize += info1.fileSize;					
				}
			}
		}
		// The APK from UpdateManager's static fields counts toward the total only, so it is always
		// queued; its md5 stays "", which ReadHttpFile accepts for any hash.
		if ( !UpdateManager.s_ApkFileName.isEmpty() ){
			totalsize += UpdateManager.s_ApkFileSize;
			file = new UpdateTask.FileInfo();
			file.fileName = UpdateManager.s_ApkFileName;
			file.fileSize = UpdateManager.s_ApkFileSize;
			file.onlinefilename = UpdateManager.s_ApkFileUrl;
			AllDownloadFileList.add(file);
		}
		Log("UpdateTask buildDownloadInfo task=" + mTaskName + " needownload=" + (totalsize-downloadsize));
		onDownloadReady(totalsize,downloadsize);
	}

	/**
	 * With a name, removes the first entry in the first matching folder whose name matches
	 * exactly, with case, unlike updateLocalXml's match. With a null name it removes the matching
	 * folder elements. The file is rewritten only when the folder was found.
	 */
	public void ClearLocalXml(String folderName,String fileName){
		Log("ClearLocalXml");
		try {
			if (folderName==null || folderName.isEmpty()){
				return;
			}			
			String localUpdateFileName = getLocalFileName(null,mMd5LocalFile);
			File file = new File(localUpdateFileName);  
			if ( !file.exists() || file.isDirectory() ) {
				return ;}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			Element root = doc.getDocumentElement();
			NodeList folders = root.getElementsByTagName(folderName);

			Log( "UpdateTask Update.delete " + folderName);

			if ( folders.getLength()> 0  ){
				if ( fileName != null ){
					Node folder = folders.item(0);
					NodeList files = folder.getChildNodes();
					for(int i = 0;i< files.getLength();i++){
						if(files.item(i).getNodeType()==Node.ELEMENT_NODE){
							Element elemnt = (Element) files.item(i);                                   
							String name = elemnt.getAttribute("name");
							if(name.equals(fileName)){
								Node parent = elemnt.getParentNode();
								parent.removeChild(elemnt);
								break;
							}
						}                          
					}

				}else{
					for ( int i = 0;i <folders.getLength();i ++ ){
						root.removeChild(folders.item(i)); 
					}
				}	    	 
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				tf.transform(new DOMSource(doc), new StreamResult(file));
			}        	 	
		} catch (Exception e) {          
			e.printStackTrace();
		}
	}

	/**
	 * True while bytes remain, for example 600 of 1000.
	 */
	public boolean IsNeedDownload(){
		return mDownloadSize < mTotalSize;
	}

	/**
	 * Maps exception text to fixed error keys by substring, first match in this order winning, so
	 * text holding both "ENOENT" and "Timeout" becomes Error-NoSpace. Unmatched text is returned
	 * unchanged; ReadHttpFile's "ENOSPC" and "<name> MD5Error" results map to NoSpace and
	 * MD5-Invalid.
	 */
	public String GetHttpErrorMsg(String err){
		String msg = err;
		Log("Update HttpErrorMsg " + err);
		if ( err == null){        		
			msg = "Error-Unknown";
		}else if ( err.contains("ENOSPC") || err.contains("ENOENT") ){
			msg = "Error-NoSpace";
		}else if ( err.contains("ENETUNREACH") || err.contains("EHOSTUNREACH") || err.contains("UnknownHost") || err.contains("ECONNREFUSED") ){
			msg = "Error-InvalidNet";
		}else if (err.contains("EBUSY") ){
			msg = "Error-SdcardBusy";
		}else if ( err.contains("ETIMEDOUT") || err.contains("Timeout") ){
			msg = "Error-NetTimeOut";
		}else if ( err.contains("ECONNRESET") ){
			msg = "Error-NetReset";
		}else if ( err.contains("FileNotFound") ){
			msg = "Error-FileNotFound";
		}else if ( err.contains("Error-Forbidden-Maintain") ){
			msg = "Error-Forbidden-Maintain";
		}else if ( err.contains("Http Url Invalid") ){
			msg = "Error-Url-Invalid";
		}else if ( err.contains("MD5Error") ){
			msg = "Error-MD5-Invalid";
		}        	
		Log("Update HttpErrorMsg2 " + msg);
		return msg;
	}

	/**
	 * One manifest entry; fileState 1 means it matches the local copy and 0 means it must be
	 * fetched, and a non-empty localfilename overrides the computed path in DownloadThread.run.
	 */
	public class FileInfo {
		public String fileName = "";
		public String folderName = "";
		public String md5 = "";
		public String onlinefilename = "";
		public String localfilename = "";
		public int fileSize = 0;
		public int fileState = 0;

		/**
		 * Compares name and folder with case; any null field makes the result false.
		 */
		boolean IsSameFile(FileInfo info1){
			if ( fileName==null ||  folderName==null ||  info1.fileName==null ||  info1.folderName==null ){
				return false;
			}
			return fileName.equals(info1.fileName) && folderName.equals(info1.folderName);
		}

		/**
		 * Copies every field, fileState included, so a merged entry carries the newer manifest's
		 * values in full.
		 */
		void CopyFrom(FileInfo info1){
			fileName = info1.fileName;
			folderName = info1.folderName;
			md5 = info1.md5;
			onlinefilename = info1.onlinefilename;
			localfilename = info1.localfilename;
			fileSize = info1.fileSize;
			fileState = info1.fileState;
		}

		void PrintFile(){
			Log("FileInfo folder=" + folderName + " name=" + fileName + " md5=" + md5 + " online=" + onlinefilename + " local=" + localfilename + " size=" + fileSize);
		}
	}

	/**
	 * Its message "Error-Forbidden-Maintain" appears in toString(), which GetHttpErrorMsg matches.
	 */
	class HttpForbiddenException extends Exception{

		public HttpForbiddenException(String msg) {
			super(msg);
		}
	}

	/**
	 * Fetches its share one file at a time, stops at the first file that fails and reports that
	 * failure once, and reports success only after the whole share is done.
	 */
	public class DownloadThread extends Thread{           

		private ArrayList<FileInfo> updateFiles = null;
		private FileInfo currFile;
		public DownloadThread(ArrayList<FileInfo> infos){
			updateFiles = infos;
		}

		/**
		 * Deletes any existing target, renames, then opens up permissions, with read for all
		 * users; returns false for identical names, a missing temp file, or a failed rename.
		 */
		public boolean RenameTempFile(String TempFileName, String NewFileName){
			try{
				File TempFile, NewFile;
				if ( TempFileName==null || NewFileName==null || TempFileName.equals(NewFileName) ){
					return false;
				}
				TempFile = new File(TempFileName);
				NewFile = new File(NewFileName);
				if(!TempFile.exists()){
					return false;
				}
				if(NewFile.exists()){    
					NewFile.delete();    
				}        
				boolean renamed = TempFile.renameTo(NewFile);
				NewFile.setReadable(true,false);
				NewFile.setWritable(true);
				NewFile.setExecutable(true);
				return renamed;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Returns "" on success, or error text that run passes through GetHttpErrorMsg. The body
		 * goes to localFileName + ".tmp", which is MD5-checked and then renamed over the target,
		 * and a 403 collects the maintenance messages.
		 */
		public String ReadHttpFile(FileInfo file, String olFileName, String localFileName){     			
			Log("UpdateTask Start download : " + olFileName + " to: " + localFileName);
			try {          
				String localTempFileName = localFileName + ".tmp";
				URL url = new URL(olFileName);
				URLConnection con = url.openConnection();

				HttpURLConnection httpcon = (HttpURLConnection)con;
				httpcon.setConnectTimeout(30*1000);
				httpcon.setReadTimeout(30*1000);
				httpcon.connect();
				int code = httpcon.getResponseCode();
				// Fills the static UpdateManager list shared by all threads; it is cleared first,
				// so the last thread to get a 403 decides its content.
				if ( code == HttpURLConnection.HTTP_FORBIDDEN ){ 
					// Maintenance page: collect the <h4> lines as messages for the user
					UpdateManager.mMaintainMessageList.clear();
					InputStream is = httpcon.getErrorStream();
					Scanner sc = new Scanner(is);
					try {
						while ( sc.hasNextLine() ) {
							final String line = sc.nextLine();
							Log( "http " + line );
							if ( line.contains("<h4>") ){
								// a heading that closes on a later line is taken to the end of its first
								int start = line.indexOf("<h4>")+4;
								int end = line.indexOf("</h4>", start);
								String txt = line.substring(start, end < 0 ? line.length() : end);
								UpdateManager.mMaintainMessageList.add(txt);
								Log( "http " + txt);
							}
						}
					} finally {
						sc.close();
						is.close();
					}
					throw new HttpForbiddenException("Error-Forbidden-Maintain");
				}
				File file1 = new File(localTempFileName);               
				if(file1.exists()){
					file1.delete();    
					Log("file exists and delete ," + localTempFileName);
				}       
				// Counts bytes actually received; this count, not the declared size, goes into the
				// SAVEMD5 message.
				int totalnum = 0;
				byte[] buffer = new byte[1024];  
				int temp;                    	
				try (InputStream in = con.getInputStream();
						FileOutputStream out = new FileOutputStream(localTempFileName)) {
					while ((temp = in.read(buffer))!=-1) {    
						out.write(buffer, 0, temp);   
						totalnum += temp;
					}
				}
				// checked before the rename, so a damaged download never replaces the file in place
				try{
					File mdFile = new File(localTempFileName);
					String NewMd5 = MD5Verifier.getFileMD5(mdFile);
					// An empty expected MD5 accepts any hash, which is the case for the APK and
					// AddUpdateFile entries.
					if ( NewMd5 == null || (!file.md5.isEmpty() && !NewMd5.equalsIgnoreCase(file.md5) ) ){
						Log("MD5Error file=" + file.fileName + " md51=" + file.md5 + " md52=" + NewMd5);
						mdFile.delete();
						return file.fileName + " MD5Error";
					}
				}catch(Exception e){					
					return "MD5Error " + e.toString();
				}		           
				// A failed rename is reported as "ENOSPC", which GetHttpErrorMsg maps to
				// Error-NoSpace.
				if ( RenameTempFile(localTempFileName, localFileName) ){
					Log("UpdateTask RenameTempFile " + localTempFileName + " success");
					onDownloadSaveMd5(file,totalnum);
				}else{
					Log("UpdateTask RenameTempFile " + localTempFileName + " failed");
					return "ENOSPC";
				}          
			}catch (HttpForbiddenException e) {  
				// Handled separately from the general catch, so a 403 sends no warning message.
				e.printStackTrace(); 
				return e.toString();
			} catch (Exception e) {  
				// Each general failure also posts a warning before the attempt is retried.
				e.printStackTrace(); 
				onDownloadWarning(file.fileName, e.toString());
				return e.toString();
			}
			return "";
		} 

		/**
		 * For each file: checks the abort flag, requires an online URL, and picks the explicit
		 * local path or computes one and creates its directories. It posts progress, tries up to
		 * three times, and on final failure reports it and stops.
		 */
		public void run(){
			String err;
			String olFileName;
			String localFileName;
			Log.e("",this.toString() + " threadstart " + updateFiles.size());
			try {
				for ( FileInfo file : updateFiles ){
					file.PrintFile();
					// An abort returns without any thread report, so the handler's count does not
					// reach mDownloadThreadNum.
					if ( UpdateManager.bAbortUpdate ){
						return;
					}
					currFile = file;
					if(file.onlinefilename==null || file.onlinefilename.length()<=0){
						onDownloadThreadFail(file.fileName, file.onlinefilename, GetHttpErrorMsg("Http Url Invalid"));
						Log("UpdateTask onDownloadFail:"+file.fileName+ " onlinefilename["+file.onlinefilename+"]");
						return;
					}
					olFileName = file.onlinefilename;
					if ( file.localfilename != null && file.localfilename.length() > 0 ){
						localFileName = file.localfilename;
					}else{
						localFileName = getLocalCacheFileName(file.folderName,file.fileName);
						Log("localfilename=" + localFileName + " folder=" + file.folderName + " filename=" + file.fileName);
						MainCommon.makeDirs(localFileName);
					}
					err = MainCommon.GetString("unknown_newwork_error");
					onDownloading(file,file.fileSize);
					// Every attempt restarts from byte zero, and a 403 is retried like any other
					// error.
					for ( int retry = 0; retry < 3;retry ++ ){
						Log.e("","Download " + olFileName + " Try=" + retry);
						err = ReadHttpFile(file, olFileName, localFileName);
						if ( err.isEmpty() ){
							break;
						}
					}
					if ( !err.isEmpty() ){
						onDownloadThreadFail(file.fileName, file.onlinefilename, GetHttpErrorMsg(err));
						Log("UpdateTask onDownloadFail:"+file.fileName+ " ["+err+"]");
						return;
					}
					// Short pause between files of one share.
					sleep(10);
				}        

			}catch(Exception e){
				// Catches errors outside ReadHttpFile, such as a path rejected by resolveInsideDir
				// or an interrupted sleep, and reports them against the current file.
				e.printStackTrace();
				if ( currFile != null ){
					onDownloadThreadFail(currFile.fileName, currFile.onlinefilename, GetHttpErrorMsg(e.toString()));
					Log("UpdateTask onDownloadFail:"+currFile.fileName+ " ["+e.toString()+"]");
				}
				Log.e("",this.toString() + " UpdateTask threadend fail");
				return;
			}
			Log.e("",this.toString() + " UpdateTask threadend success");
			onDownloadThreadFinish();        	           
		}
	}
}
