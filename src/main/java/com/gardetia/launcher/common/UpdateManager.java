/*
 * Coordinates a staged download of update files through a singleton that owns an ordered queue of
 * UpdateTask objects. Construction reads the host list to get the config URL. StartUpdate queues a
 * task that fetches the update config and starts it. Messages handed to PostMessage are replayed
 * on mHandler, which parses that config, queues the launcher and game tasks and fetches their md5
 * lists one task at a time. Once no task is left unready, the first task that needs a download
 * becomes current and the registered listener is told its state. Static fields carry the abort
 * flag and the patch apk name, URL and size, which CheckNewPatchApk and InstallPatchApk read.
 */
package com.gardetia.launcher.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateManager {
    public static final String TAG = "UpdateManager";
    /**
     * Logs at error level with the tag repeated as a text prefix, so every line from this class
     * can be found under one tag.
     */
    public static void Log(String log) {
        Log.e(TAG, TAG + " " + log);
    }

    /**
     * File names joined to the app's files directory or passed to UpdateTask; only the host list
     * and the update config are parsed in this class.
     */
    public final static String HostListXml = "HostList.xml";
    public final static String UpdateConfigName = "update_config.xml";
    public final static String localFileXml = "update_local.xml";
    public final static String onlineXml = "update_ol.xml";
    public final static String localLauncherXml = "update_local_patch.xml";
    public final static String onlineLauncherCommonXml = "update_online_launcher_common.xml";
    public final static String onlineLauncherChannelXml = "update_online_launcher_channel.xml";
    public final static String onlineLauncherLobbyV6Xml = "update_online_launcher_lobbyv6.xml";
    public final static String ChannelDirTag = "ChannelDir$";
    public final static String onlineGamePatchXml = "update_online_GamePatch.xml";

    public final static String LauncherApkName = "Launcher.apk";

    /**
     * Overwritten by the type attribute of the last Host element that ReadHostList reads.
     */
    public static String UpdateConfigType = "test";

    /**
     * Set lazily by GetInstance and cleared by DeleteInstance.
     */
    public static UpdateManager mGlobalUpdate = null;
    /**
     * Shared abort flag: the constructor and StopUpdate set it true, and StartUpdate clears it;
     * nothing in this class reads it.
     */
    public static boolean bAbortUpdate = false;

    /**
     * Patch apk details filled by ReadUpdateConfig only when the channel's ApkVersion exceeds the
     * installed versionCode. They are cleared to empty and zero otherwise, or when the name
     * resolves outside the files directory.
     */
    public static String s_ApkFileName = "";
    public static String s_ApkFileUrl = "";
    public static String s_ApkFileVersion = "";
    public static int s_ApkFileSize = 0;

    public static ArrayList<String> mMaintainMessageList = new ArrayList<String>();

    private Context mContext = null;

    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * Task names. FindUpdateTask and GetUpdateTask match them exactly, while the handler matches
     * them ignoring case.
     */
    public final static String TaskTagLaunch = "TaskLaunch";
    public final static String TaskTagGame = "TaskGame";
    public final static String TaskTagConfig = "TaskConfig";

    /**
     * Remote base URLs filled from the update config by ReadUpdateConfig. They stay empty until
     * the config has been parsed, so the launcher and game tasks must be created after it.
     */
    private String LauncherPatchCommonUrl = "";
    private String LauncherPatchChannelUrl = "";
    private String LauncherPatchLobbyV6Url = "";
    private String UpdateConfigUrl = "";
    /**
     * Version directory names from SubDir and PatchSubDir; CheckGamePatchEnable compares them part
     * by part.
     */
    private String GameVersion = "";
    private String GameUpdateUrl = "";
    private String GamePatchVersion = "";
    private String GamePatchUpdateUrl = "";

    public UpdateNotifyListner mUpdateNotifyListner = null;
    /**
     * Tasks in creation order: config, then launcher, then game. StartDownloadMd5 and
     * SelectDownloadTask walk the queue in that order, so the order decides which task runs first.
     */
    private ArrayList<UpdateTask> mUpdateTaskQueue = new ArrayList<UpdateTask>();
    /**
     * The task whose state NotifyDownloadState reports to the listener.
     */
    public UpdateTask mCurrentUpdateTask = null;

    /**
     * ReadHostList is given the constructor argument because mContext is still null at this point;
     * it runs first so that UpdateConfigUrl is set before StartUpdate creates the config task.
     * Only the application context is kept, so the singleton never holds the caller's own context
     * object.
     */
    private UpdateManager(Context con){
        Log("New Update(), mNeedDownloadConfig=false");

        ReadHostList(con);

        bAbortUpdate = true;

        mContext = con.getApplicationContext();
        // For this one channel name the UpdateTask download thread count is set to 2; a null or
        // different channel leaves that count as it is.
        if (MainCommon.mChannel !=null && MainCommon.mChannel.equalsIgnoreCase("v5-excalibur"))
            UpdateTask.mDownloadThreadNum = 2;
    }

    /**
     * Later calls ignore the context argument, so the instance keeps the first caller's
     * application context until DeleteInstance.
     */
    public static UpdateManager GetInstance(Context context) {
        if (mGlobalUpdate == null) {
            mGlobalUpdate = new UpdateManager(context);
        }
        return mGlobalUpdate;
    }

    /**
     * Empties the queue and drops the current task and the singleton, so the next GetInstance
     * reads the host list again. The static apk fields and the abort flag keep their values.
     */
    public static void DeleteInstance() {
        if (mGlobalUpdate != null) {
            mGlobalUpdate.mCurrentUpdateTask = null;
            mGlobalUpdate.mUpdateTaskQueue.clear();
            mGlobalUpdate = null;
        }
    }

    /**
     * Linear search by exact, case-sensitive name that skips null entries. It returns null for a
     * null tag or when no name matches.
     */
    private UpdateTask FindUpdateTask(String Tag) {
        if (Tag != null && mUpdateTaskQueue != null) {
            for (UpdateTask item : mUpdateTaskQueue) {
                if (item != null && item.mTaskName.equals(Tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * On the first call no config task exists, so one is created and started and then made
     * current. Once the config task has finished, a later call only resumes the current task if it
     * is ready and still needs files. While the config task exists but is unfinished, nothing is
     * started.
     */
    public void StartUpdate() {
        bAbortUpdate = false;

        UpdateTask taskconfig = FindUpdateTask(TaskTagConfig);
        if (taskconfig == null) {
            CreateUpdateConfigTask();
            mCurrentUpdateTask = FindUpdateTask(TaskTagConfig);
        } else if (taskconfig.IsFinish()){
            if (mCurrentUpdateTask != null && mCurrentUpdateTask.IsReady() && mCurrentUpdateTask.IsNeedDownload())
                mCurrentUpdateTask.DownloadFile();
        }
    }

    public void StopUpdate() {
        bAbortUpdate = true;
    }

    /**
     * Copies the message into one obtained from mHandler, so the caller's Message is not queued
     * itself. Handling then happens on the handler's looper rather than on the caller's thread.
     */
    public void PostMessage(Message msg) {
        if (mHandler != null) {
            Message newmsg = mHandler.obtainMessage();
            newmsg.copyFrom(msg);
            mHandler.sendMessage(newmsg);
        }
    }

    /**
     * Makes the first task that is neither ready nor finished current and starts its md5 download.
     * The config task is marked ready when it is created, so it is always skipped. Example: with
     * the queue config, launcher, game, the first call picks the launcher. After the launcher
     * becomes ready the game is picked, and after that the call returns false.
     */
    public boolean StartDownloadMd5() {
        for (UpdateTask item : mUpdateTaskQueue) {
            if (item == null)
                continue;
            if (item.IsReady() || item.IsFinish())
                continue;
            mCurrentUpdateTask = item;
            Log("StartDownloadMd5 " + item.mTaskName);
            item.DownloadMd5();
            return true;
        }
        return false;
    }

    /**
     * Makes each non-null task current in turn and stops at the first that needs a download. If
     * none does, the last task stays current. Example: if the launcher needs nothing and the game
     * needs files, the game is reported; if neither needs anything, the game, as the last entry,
     * is reported as needing no download.
     */
    public void SelectDownloadTask() {
        mCurrentUpdateTask = null;
        for (UpdateTask item : mUpdateTaskQueue) {
            if (item == null)
                continue;
            Log("SelectDownloadTask " + item.mTaskName + " " + item.mDownloadSize + " " + item.mTotalSize);
            mCurrentUpdateTask = item;
            if (item.IsNeedDownload()) {
                break;
            }
        }
        NotifyDownloadState();
    }

    /**
     * Parses HostList.xml from the given context's files directory. Each direct Host child
     * overwrites the type and URL, so the last one wins. A missing or malformed file is only
     * printed, and the earlier values, an empty URL on the first read, stay in effect.
     */
    public void ReadHostList(Context context) {
        try {
            Log("Update ReadHostList");

            String strHostFile = context.getFilesDir().toString() + File.separator + HostListXml;

            DocumentBuilderFactory DBfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder DBbuilder = DBfac.newDocumentBuilder();
            Document doc = DBbuilder.parse(new File(strHostFile));

            Element root = doc.getDocumentElement();

            NodeList Nodes = root.getChildNodes();
            for (int i = 0; i < Nodes.getLength(); i++) {
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element item = (Element) Nodes.item(i);
                    String nodename = item.getNodeName();
                    if (nodename.equalsIgnoreCase("Host")) {
                        UpdateConfigType = item.getAttribute("type");
                        UpdateConfigUrl = item.getAttribute("url");
                    }
                }
            }

            // A DownloadUrl from the launch config replaces the host part of the config URL. A
            // null or empty value leaves the Host URL as read.
            String thirdDownloadUrl = LaunchConfig.GetLaunchConfigValue("DownloadUrl");
            if (thirdDownloadUrl == null || thirdDownloadUrl.isEmpty()) {
                return;
            }

            if (!thirdDownloadUrl.toLowerCase().startsWith("http://") && !thirdDownloadUrl.toLowerCase().startsWith("https://"))
                thirdDownloadUrl = "http://" + thirdDownloadUrl;
            if (!thirdDownloadUrl.endsWith(File.separator))
                thirdDownloadUrl = thirdDownloadUrl + File.separator;
            if (!thirdDownloadUrl.endsWith("gardetia_club/"))
                thirdDownloadUrl = thirdDownloadUrl + "gardetia_club/";

            // The greedy pattern runs to the last occurrence of the suffix, so everything up to
            // and including it is replaced by the override and the path after it is kept. A URL
            // without the suffix is left unchanged.
            if (!thirdDownloadUrl.isEmpty()) {
                // update downloadUrl
                UpdateConfigUrl = UpdateConfigUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log("Update ReadHostList UpdateConfigUrl=" + UpdateConfigUrl + " , Type=" + UpdateConfigType);
        }
    }

    /**
     * Parses update_config.xml from the files directory and fills the URL, version and apk fields,
     * returning true on success. On any exception the queued config task is marked failed with the
     * file name, URL and message for NotifyDownloadState. False is then returned, which stops the
     * handler from creating further tasks.
     */
    public boolean ReadUpdateConfig() {
        String ConfigFile = mContext.getFilesDir().toString() + File.separator + UpdateConfigName;
        Log("Update ReadUpdateConfig " + ConfigFile);

        try {
            File f = new File(ConfigFile);
            DocumentBuilderFactory DBfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder DBbuilder = DBfac.newDocumentBuilder();
            Document doc = DBbuilder.parse(f);

            Element root = doc.getDocumentElement();
            String MainGameUrl = "";
            String MainGamePatchUrl = "";
            NodeList Nodes = root.getChildNodes();
            for (int i = 0; i < Nodes.getLength(); i++) {
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element item = (Element) Nodes.item(i);
                    String NodeName = item.getNodeName();
                    // MainDir and PatchMainDir get a trailing separator, so appending SubDir or
                    // PatchSubDir after the loop yields a path; an empty value stays empty.
                    if (NodeName.equalsIgnoreCase("MainDir")) {
                        MainGameUrl = item.getAttribute("value");
                        if (MainGameUrl == null) MainGameUrl = "";

                        if (MainGameUrl != null && !MainGameUrl.isEmpty()) {
                            if (!MainGameUrl.endsWith(File.separator)) {
                                MainGameUrl = MainGameUrl + File.separator;
                            }
                        }
                    } else if (NodeName.equalsIgnoreCase("SubDir")) {
                        GameVersion = item.getAttribute("value");
                        if (GameVersion == null) GameVersion = "";
                    } else if (NodeName.equalsIgnoreCase("PatchMainDir")) {
                        MainGamePatchUrl = item.getAttribute("value");
                        if (MainGamePatchUrl == null) MainGamePatchUrl = "";

                        if (MainGamePatchUrl != null && !MainGamePatchUrl.isEmpty()) {
                            if (!MainGamePatchUrl.endsWith(File.separator)) {
                                MainGamePatchUrl = MainGamePatchUrl + File.separator;
                            }
                        }
                    } else if (NodeName.equalsIgnoreCase("PatchSubDir")) {
                        GamePatchVersion = item.getAttribute("value");
                        if (GamePatchVersion == null) GamePatchVersion = "";
                    } else if (NodeName.equalsIgnoreCase("DataRootDir")) {
                        String dbDir = item.getAttribute("value");
                        MainCommon.SetGameDatabase(dbDir);
                    } else if (NodeName.equalsIgnoreCase("yundonghui-common")) {
                        LauncherPatchCommonUrl = item.getAttribute("PatchUrl");
                        if (LauncherPatchCommonUrl == null) LauncherPatchCommonUrl = "";
                        Log("Update ReadUpdateConfig CommonUrl " + LauncherPatchCommonUrl);
                    } else if (NodeName.equalsIgnoreCase("yundonghui-common-v6")) {
                        LauncherPatchLobbyV6Url = item.getAttribute("PatchUrl");
                        if (LauncherPatchLobbyV6Url == null) LauncherPatchLobbyV6Url = "";
                        Log("Update ReadUpdateConfig lobbyv6Url " + LauncherPatchLobbyV6Url);
                    } else if (NodeName.equalsIgnoreCase(MainCommon.mChannel)) {
                        LauncherPatchChannelUrl = item.getAttribute("PatchUrl");
                        if (LauncherPatchChannelUrl == null) LauncherPatchChannelUrl = "";
                        Log("Update ReadUpdateConfig UpdatePatchUrl=" + LauncherPatchChannelUrl);


                        // A missing or non-numeric ApkVersion becomes 0. That is never above a
                        // positive installed versionCode, so the apk fields are cleared.
                        int newcode = 0;
                        String apkversion = item.getAttribute("ApkVersion");
                        if (apkversion != null && !apkversion.isEmpty()) {
                            try {
                                newcode = Integer.parseInt(item.getAttribute("ApkVersion"));
                            } catch (Exception e) {
                                newcode = 0;
                            }
                        }

                        PackageManager manager = mContext.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                        int mycode = info.versionCode;

                        Log.e("TAG", "ReadUpdateConfig, newcode=" + newcode + " mycode=" + mycode);
                        if (newcode > mycode) {
                            if (item.getAttribute("ApkFile") != null) {
                                s_ApkFileName = item.getAttribute("ApkFile");
                            }

                            if (item.getAttribute("ApkUrl") != null) {
                                // The file name is read first because it is appended to ApkUrl;
                                // for example ApkUrl "x/" and ApkFile "a.apk" give "x/a.apk".
                                s_ApkFileUrl = item.getAttribute("ApkUrl") + s_ApkFileName;
                            }

                            // A non-numeric ApkSize becomes 0.
                            if (item.getAttribute("ApkSize") != null) {
                                try {
                                    s_ApkFileSize = Integer.parseInt(item.getAttribute("ApkSize"));
                                }catch (Exception e) {
                                    s_ApkFileSize = 0;
                                }

                            }

                            // The name is later joined to the files directory to check and install
                            // the apk. A name that resolves elsewhere, for example through "..",
                            // clears all three apk fields.
                            if (s_ApkFileName != null && !s_ApkFileName.isEmpty() && !isInFilesDir(s_ApkFileName)) {
                                Log("Update ReadUpdateConfig ApkFile outside files dir: " + s_ApkFileName);
                                s_ApkFileName = "";
                                s_ApkFileUrl = "";
                                s_ApkFileSize = 0;
                            }
                        } else {
                            s_ApkFileName = "";
                            s_ApkFileUrl = "";
                            s_ApkFileSize = 0;
                        }
                    }
                }
            }
            // The game URLs are built after the loop, so the order of elements in the file does
            // not matter for them.
            GameUpdateUrl = MainGameUrl + GameVersion;
            GamePatchUpdateUrl = MainGamePatchUrl + GamePatchVersion;

            // Applies the same override as ReadHostList to every remote URL, and to the apk URL
            // only when one is set.
            if (!LaunchConfig.GetLaunchConfigValue("DownloadUrl").isEmpty()) {
                String thirdDownloadUrl = LaunchConfig.GetLaunchConfigValue("DownloadUrl");
                if (!thirdDownloadUrl.toLowerCase().startsWith("http://") && !thirdDownloadUrl.toLowerCase().startsWith("https://"))
                    thirdDownloadUrl = "http://" + thirdDownloadUrl;
                if (thirdDownloadUrl != null &&
                        !thirdDownloadUrl.endsWith(File.separator)) {
                    thirdDownloadUrl = thirdDownloadUrl + File.separator;
                }
                if (thirdDownloadUrl != null &&
                        !thirdDownloadUrl.endsWith("gardetia_club/")) {
                    thirdDownloadUrl = thirdDownloadUrl +  "gardetia_club/";
                }

                // update downloadUrl
                GameUpdateUrl = GameUpdateUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                GamePatchUpdateUrl = GamePatchUpdateUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                LauncherPatchCommonUrl = LauncherPatchCommonUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                LauncherPatchChannelUrl = LauncherPatchChannelUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                LauncherPatchLobbyV6Url = LauncherPatchLobbyV6Url.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                if (s_ApkFileUrl != null && !s_ApkFileUrl.isEmpty()) {
                    s_ApkFileUrl = s_ApkFileUrl.replaceAll(".*gardetia_club/", thirdDownloadUrl);
                }

                Log("Update ReadUpdateConfig GameUpdateUrl=" + GameUpdateUrl);
                Log("Update ReadUpdateConfig GamePatchUpdateUrl=" + GamePatchUpdateUrl);
                Log("Update ReadUpdateConfig LauncherPatchCommonUrl=" + LauncherPatchCommonUrl);
                Log("Update ReadUpdateConfig LauncherPatchChannelUrl=" + LauncherPatchChannelUrl);
                Log("Update ReadUpdateConfig LauncherPatchLobbyV6Url=" + LauncherPatchLobbyV6Url);

                Log("Update ReadUpdateConfig, MainGameUrl = " +  GameUpdateUrl + ", GamePatch=" + GamePatchUpdateUrl);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // The failure details are recorded on the config task so that a later
            // NotifyDownloadState can report which file and URL failed.
            UpdateTask taskconfig = FindUpdateTask(TaskTagConfig);
            if (taskconfig != null) {
                taskconfig.mDownloadState = UpdateTask.TASK_DOWNLOAD_FAIL;
                taskconfig.mNowErrorFileName = UpdateConfigName;
                taskconfig.mNowErrorFileURL = UpdateConfigUrl;
                taskconfig.mErrorMsg = "Update_Config "+ e.getMessage();
            }
        }

        return false;
    }

    /**
     * Both paths are resolved canonically, following ".." and symbolic links, and only targets
     * strictly below the files directory pass. Example: "a.apk" passes, while "../a.apk" and an
     * empty name (the directory itself) fail. An I/O error also returns false.
     */
    private boolean isInFilesDir(String name) {
        try {
            File base = mContext.getFilesDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queues the config task with the single update_config file and starts its download at once,
     * without an md5 stage. Marking it ready first makes StartDownloadMd5 skip it later.
     */
    public void CreateUpdateConfigTask() {
        UpdateTask task = new UpdateTask(mContext, this, TaskTagConfig, "");
        task.AddUpdateFile(UpdateConfigName, UpdateConfigUrl, 1);
        task.SetReady();

        mUpdateTaskQueue.add(task);

        task.DownloadFile();

        Log("CreateUpdateTask " + task.mTaskName + " " + UpdateConfigUrl);
    }

    /**
     * Queues the launcher task with the common and channel md5 lists, plus the v6 list when
     * MainCommon.isStartGardetiaV6 is true. Nothing is downloaded here; StartDownloadMd5 starts
     * the task later.
     */
    public void CreateUpdateTaskLauncher() {
        UpdateTask task = new UpdateTask(mContext, this, TaskTagLaunch, localLauncherXml);
        task.AddMd5File(LauncherPatchCommonUrl, onlineXml, onlineLauncherCommonXml);
        task.AddMd5File(LauncherPatchChannelUrl, onlineXml, onlineLauncherChannelXml);
        if (MainCommon.isStartGardetiaV6())
            task.AddMd5File(LauncherPatchLobbyV6Url, onlineXml, onlineLauncherLobbyV6Xml);

        mUpdateTaskQueue.add(task);

        Log("CreateUpdateTask " + task.mTaskName);
    }

    /**
     * Queues the game task. The patch list is added only when CheckGamePatchEnable accepts the
     * versions, which ReadUpdateConfig must have set first.
     */
    public void CreateUpdateTaskGame() {
        UpdateTask task = new UpdateTask(mContext, this, TaskTagGame, localFileXml);
        task.AddMd5File(GameUpdateUrl, onlineXml, onlineXml);

        boolean bPatch = CheckGamePatchEnable();
        Log ("CheckGamePatchEnable=" + bPatch + ", Game Patch " + GameUpdateUrl);

        if (bPatch) {
            task.AddMd5File(GamePatchUpdateUrl, onlineXml, onlineGamePatchXml);
        }
        mUpdateTaskQueue.add(task);

        Log("CreateUpdateTask " + task.mTaskName);
    }

    /**
     * Public exact-name lookup; returns null when no queued task has the name.
     */
    public UpdateTask GetUpdateTask(String taskname) {
        for (UpdateTask task : mUpdateTaskQueue) {
            if (task.mTaskName.equals(taskname))
                return task;
        }
        return null;
    }

    /**
     * Only one listener is held, and a new one replaces the old. The current state is sent at
     * once, so a listener attached mid-download still gets the latest status.
     */
    public void RegisterUpdateListner(UpdateNotifyListner listner) {
        Log.e("UpdateManager", "RegisterUpdateListner " + listner);
        mUpdateNotifyListner = listner;
        NotifyDownloadState();
    }

    public boolean CheckGamePatchEnable() {
        boolean bRet = false;
        try {
            Log("CheckGamePatchEnable " + GameVersion + " " + GamePatchVersion);
            if ((GamePatchVersion != null && !GamePatchVersion.isEmpty()) &&
                    GameVersion != null) {
                String[] mainNumbers = GameVersion.split("\\.");
                String[] patchNumbers = GamePatchVersion.split("\\.");

                Log("CheckGamePatchEnable " + mainNumbers + " " + patchNumbers);

                if (mainNumbers != null && patchNumbers != null) {
                    Log("CheckGamePatchEnable len " + mainNumbers.length + " " + patchNumbers.length);

                    if (mainNumbers.length < 2 || patchNumbers.length < 2 || mainNumbers.length != patchNumbers.length) {
                        return false;
                    }

                    // leading parts must match; the patch is enabled only if its last part is higher
                    for (int i = 0; i < patchNumbers.length; i++) {
                        if (i <= patchNumbers.length - 2) {
                            Log("CheckGamePatchEnable prexnum " + mainNumbers[i] + " " + patchNumbers[i]);
                            if (!mainNumbers[i].equals(patchNumbers[i])) {
                                return false;
                            }
                        } else {
                            int mainlastnumber = Integer.parseInt(mainNumbers[i]);
                            int patchlastnumber = Integer.parseInt(patchNumbers[i]);

                            Log("CheckGamePatchEnable lastnum " + mainlastnumber + " " + patchlastnumber);

                            if (patchlastnumber > mainlastnumber) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }


    /**
     * Checks ready, then fail, then finish, then progress, so only the first matching state is
     * sent; without a current task or a listener nothing happens. Percent is clamped to 99, so 100
     * is sent only just before success. Example: 990 of 1000 bytes gives 99. With a total of 0,
     * float division gives NaN, which casts to 0, or infinity, which is clamped to 99.
     */
    public void NotifyDownloadState() {
        Log.e("UpdateManager", "NotifyDownloadState mCurrentUpdateTask=" + mCurrentUpdateTask);

        if (mCurrentUpdateTask != null && mUpdateNotifyListner != null) {
            Log.e("UpdateManager", "NotifyDownloadState mCurrentUpdateTask name=" + mCurrentUpdateTask.mTaskName);
            if (mCurrentUpdateTask.IsReady()) {
                float percent = (float) mCurrentUpdateTask.mDownloadSize * 100 / mCurrentUpdateTask.mTotalSize;
                if (percent >= 99) {
                    percent = 99f;
                }
                mUpdateNotifyListner.onNotifyDownloadReady(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.IsNeedDownload(), mCurrentUpdateTask.mTotalSize, (int) percent);
            } else if (mCurrentUpdateTask.IsFail()) {
                mUpdateNotifyListner.onNotifyDownloadFail(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.mDownloadSpeed,
                        mCurrentUpdateTask.mNowErrorFileName , mCurrentUpdateTask.mErrorMsg);
            } else if (mCurrentUpdateTask.IsFinish()) {
                mUpdateNotifyListner.onNotifyDownloadProgress(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.mNowDownloadingFile,
                        mCurrentUpdateTask.mTotalSize, 100, mCurrentUpdateTask.mDownloadSpeed);
                mUpdateNotifyListner.onNotifyDownloadSuccess(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.mDownloadSpeed);
            } else if (mCurrentUpdateTask.IsProgress()) {
                float percent = (float) mCurrentUpdateTask.mDownloadSize * 100 / mCurrentUpdateTask.mTotalSize;
                if (percent >= 99) {
                    percent = 99f;
                }
                mUpdateNotifyListner.onNotifyDownloadProgress(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.mNowDownloadingFile, mCurrentUpdateTask.mTotalSize, (int) percent, mCurrentUpdateTask.mDownloadSpeed);
            }

            // A pending warning is sent once and then cleared, so the next notify does not repeat
            // it.
            if (!mCurrentUpdateTask.mWarningMsg.isEmpty()) {
                mUpdateNotifyListner.onNotifyDownloadWarning(mCurrentUpdateTask.mTaskName, mCurrentUpdateTask.mWarningMsg);
                mCurrentUpdateTask.mWarningMsg = "";
            }
        }
    }

    /**
     * Codes the handler understands. A message with any other code, or without a TaskName string
     * in its data, is dropped.
     */
    private final static int DOWNLOAD_MESSAGE_READY_DOWNLOAD = 201;
    private final static int DOWNLOAD_MESSAGE_SUCCESS =  202;
    private final static int DOWNLOAD_MESSAGE_UPDATE_FILE = 203;
    private final static int DOWNLOAD_MESSAGE_FAIL = 204;
    private final static int DOWNLOAD_MESSAGE_WARNING = 207;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructed the manager.
     */
    private Handler mHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            int msgtype = msg.what;
            Bundle bundle = msg.getData();

            if (bundle == null || bundle.getString("TaskName") == null)
                return;

            Log("Message code = " + msgtype);

            // An update-file message for the config task is where the chain continues. The config
            // is parsed, settings are loaded, game data is moved, the launcher and game tasks are
            // queued in that order, and the first md5 download starts. A failed parse ends the
            // chain there.
            if (msgtype == DOWNLOAD_MESSAGE_UPDATE_FILE) {
                if (bundle.getString("TaskName").equalsIgnoreCase(TaskTagConfig)) {
                    if (ReadUpdateConfig()) {
                        MainCommon.loadSetting(mContext);

                        MainCommon.moveGamesData(mContext);

                        CreateUpdateTaskLauncher();
                        CreateUpdateTaskGame();

                        StartDownloadMd5();
                    }
                } else {
                    NotifyDownloadState();
                }
            } else if (msgtype == DOWNLOAD_MESSAGE_FAIL) {
                Log("mCurrentUpdateTask Download Error " + bundle.getString("TaskName"));
                NotifyDownloadState();
            } else if (msgtype == DOWNLOAD_MESSAGE_READY_DOWNLOAD) {
                if (mCurrentUpdateTask != null) {
                    Log(mCurrentUpdateTask.mTaskName + " has ready, " + mCurrentUpdateTask.mDownloadSize + " " + mCurrentUpdateTask.mTotalSize + " needdownload=" + mCurrentUpdateTask.IsNeedDownload());
                }

                if (!StartDownloadMd5()) {
                    SelectDownloadTask();
                }
            } else if (msgtype == DOWNLOAD_MESSAGE_SUCCESS) {
                if (bundle != null) {
                    String taskname = bundle.getString("TaskName");
                    if (taskname.equalsIgnoreCase(TaskTagLaunch) ||
                            taskname.equalsIgnoreCase(TaskTagGame)) {
                        NotifyDownloadState();
                    }
                }
            } else if (msgtype == DOWNLOAD_MESSAGE_WARNING) {
                if (bundle != null){
                    NotifyDownloadState();
                }
            }
        }
    };

    /**
     * Called from NotifyDownloadState. Percent stays between 0 and 99, except for the 100 sent
     * just before success, and total and speed are passed unchanged from the task.
     */
    public static interface UpdateNotifyListner {
        public void onNotifyDownloadReady(String taskname, boolean bNeedDownload, int total, int percent);
        public void onNotifyDownloadProgress(String taskname, String  nowfile, int total, int percent, int speed);
        public void onNotifyDownloadSuccess(String taskname, int speed);
        public void onNotifyDownloadFail(String taskname, int speed, String nowfile, String error);
        public void onNotifyDownloadWarning (String taskname, String warningMsg);
    }

    /**
     * Returns 0 when no newer apk is found or on any error, 1 when the downloaded file has a
     * higher versionCode and the same signature digest, and 2 when the digests differ. Signatures
     * are compared first, ignoring case, so a mismatch gives 2 whatever the versions are.
     */
    public int CheckNewPatchApk() {
        int iRet = 0;
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);

            int myversioncode = info.versionCode;

            String FileName = mContext.getFilesDir().getAbsoluteFile() + File.separator + s_ApkFileName;
            Log("CheckNewPatchApk apk=" + FileName);
            if (FileName == null || FileName.isEmpty()) {
                return iRet;
            }

            PackageInfo newinfo = manager.getPackageArchiveInfo(FileName, PackageManager.GET_ACTIVITIES);
            if (newinfo != null) {

                String sig1 = SignaturesMsg.signatureMD5(manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
                String sig2 = SignaturesMsg.signatureMD5(manager.getPackageArchiveInfo(FileName, PackageManager.GET_SIGNATURES).signatures);
                Log("CheckNewPatchApk SIG, " + sig1 + " " + sig2);
                if (!sig1.equalsIgnoreCase(sig2)) {
                    return 2;
                }


                int newversioncode = newinfo.versionCode;
                Log("CheckNewPatchApk, apk=" + FileName + " myver:" + myversioncode + " newver:" + newversioncode);
                if (newversioncode > myversioncode) {
                    iRet = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * Opens the system installer only when the apk exists as a regular file. Any error is only
     * printed, including the exception FileProvider throws when the file lies outside its
     * configured paths. The authority is the package name plus ".fileprovider" and must match the
     * provider the app declares.
     */
    public void InstallPatchApk () {

        try {
            String FileName = mContext.getFilesDir().getAbsoluteFile() + File.separator + s_ApkFileName;
            Log("InstallPatchAPK : apk=" + FileName);
            if (FileName == null || FileName.isEmpty()) {
                return;
            }
            File apkfile = new File(FileName);
            if (apkfile.exists() && apkfile.isFile()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the activity is started from the application context, which has
                // no task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A content URI that the installer may read: it is refused a file in private storage.
                intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkfile),
                        "application/vnd.android.package-archive");
                // Lets the installer read the content URI for the duration of the started
                // activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
