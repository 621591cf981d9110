/*
 * Stand-in for the TV box, on Robolectric, for the README's start and the tests. It launches the
 * app as the launcher does, runs the main looper, opens the screens that the app starts, and
 * prints what the screen shows (screens, dialogs, toasts, broadcasts sent) until the app hands
 * over to another program, exits or waits on a dialog that no answer is left for. The answers are
 * taken in order: for a dialog, its button ("positive", "negative" or the button's text); for the
 * update view's dialogs, the value that the scene hands to UpdateView.DialogEnterClickedEvent.
 * It gives the device its storage and keeps nothing outside its own folders. It creates the surface
 * of a surface view on screen, and its media player plays a movie file for MOVIE_MS; a file that
 * it can't play (an empty one) fails while it plays.
 */
package com.gardetia.launcher.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Device {

	/** The port that the shipped HostList.xml names. */
	public static final int PORT = 18090;
	public static final String LOBBY = "Gardetia_Request_Start_Yundonghui";
	public static final String RESTART = "Gardetia_Request_Restart_Application";
	public static final String CERTIFICATE = "target/stubs/launcher.cer";
	public static final int MOVIE_MS = 3000;

	/** What the device saw, in order: for the tests. */
	public final List<String> mEvents = new ArrayList<String>();
	public final List<Intent> mBroadcasts = new ArrayList<Intent>();
	public final List<Intent> mOtherPrograms = new ArrayList<Intent>();
	public ActivityController<? extends Activity> mCurrent;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final LinkedList<String> mAnswers = new LinkedList<String>();
	private final File mSdcard = new File("/mnt/sdcard");
	private final File mSdcardRoot = new File(mSdcard, "www.vendor.example");
	private final boolean mSdcardExisted = mSdcard.exists();
	private final boolean mSdcardRootExisted = mSdcardRoot.exists();
	private Dialog mDialog;
	private int mToasts;
	private String mScreen = "";
	private final Set<View> mSurfaces = new HashSet<View>();
	/** The media players of the app, with what the device has said of each: "", "plays" or "over". */
	private final Map<ShadowMediaPlayer, String> mMovies = new LinkedHashMap<ShadowMediaPlayer, String>();
	private static volatile Integer sExitStatus;

	public Device(String... answers) {
		mAnswers.addAll(Arrays.asList(answers));
		// Free space for the app's own storage candidates; /mnt/sdcard is not this device's.
		ShadowStatFs.registerStats(mApp.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		// The launcher installed on this box was signed with the build's key (target/stubs).
		try {
			PackageInfo installed = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
			installed.signatures = new Signature[] { new Signature(Files.readAllBytes(new File(CERTIFICATE).toPath())) };
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Like a device, it decodes no picture from damaged data.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mMovies.put(shadow, ""));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Every source plays for MOVIE_MS, 3000 ms, whatever it holds, and only an empty file
			// fails, at 300 ms with MEDIA_ERROR_MALFORMED; a device's player takes the length and
			// any error from the file itself.
			MediaInfo movie = new MediaInfo(MOVIE_MS, 0);
			if (new File(path(source)).length() == 0) {
				movie.scheduleErrorAtOffset(MOVIE_MS / 10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
			}
			return movie;
		});
		sExitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// On a device System.exit ends the process. Here it records the status and throws
				// SecurityException, which launch and run catch, so the app's code after the call
				// is skipped and look reports exit.
				sExitStatus = status;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
	}

	/** More answers, for the dialogs still to come. */
	public void answer(String... answers) {
		mAnswers.addAll(Arrays.asList(answers));
	}

	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainStart.class));
		return intent;
	}

	/**
	 * Starts MainStart with this intent, lets other programs send their broadcasts, and runs until
	 * the app hands over, exits or waits.
	 */
	public String launch(Intent intent, Intent... broadcasts) {
		say("launch " + intent);
		try {
			mCurrent = Robolectric.buildActivity(MainStart.class, intent).setup();
			for (Intent broadcast : broadcasts) {
				say("another program sends " + broadcast + " " + broadcast.getExtras());
				mApp.sendBroadcast(broadcast);
			}
		} catch (SecurityException e) {
			// System.exit from the app, trapped
		}
		return run(60);
	}

	public String run(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				String outcome = look();
				if (outcome != null) {
					return finish(outcome);
				}
				Thread.sleep(5);
			} catch (SecurityException e) {
				// System.exit from the app, trapped; look() reports it
			} catch (InterruptedException e) {
				break;
			}
		}
		return finish("timeout");
	}

	private String finish(String outcome) {
		say("outcome: " + outcome);
		return outcome;
	}

	private String look() {
		for (Map.Entry<ShadowMediaPlayer, String> movie : mMovies.entrySet()) {
			State state = movie.getKey().getState();
			if (movie.getValue().isEmpty() && state == State.STARTED) {
				say("a movie plays: " + new File(path(movie.getKey().getDataSource())).getName());
				movie.setValue("plays");
			} else if (movie.getValue().equals("plays") && state != State.STARTED) {
				say(state == State.ERROR ? "the movie failed" : "the movie ended");
				movie.setValue("over");
			}
		}
		showScreen();
		while (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		while (mBroadcasts.size() < sent.size()) {
			Intent intent = sent.get(mBroadcasts.size());
			mBroadcasts.add(intent);
			say("broadcast sent: " + intent.getAction() + " " + intent.getExtras());
			if (LOBBY.equals(intent.getAction())) {
				return "lobby";
			} else if (RESTART.equals(intent.getAction())) {
				return "restart";
			}
		}
		if (sExitStatus != null) {
			say("the process exits: System.exit(" + sExitStatus + ")");
			return "exit";
		}
		Intent started = shadowOf(mApp).getNextStartedActivity();
		if (started != null) {
			return open(started);
		}
		return answerDialogs();
	}

	/** The app's own screens are opened; another program's screen covers the current one. */
	private String open(Intent intent) {
		ComponentName component = intent.getComponent();
		ActivityController<? extends Activity> previous = mCurrent;
		if (component != null && component.getClassName().equals(MainUpdate.class.getName())) {
			Intent next = shadowOf(mApp).peekNextStartedActivity();
			if (next != null && component.equals(next.getComponent())) {
				// Started again before it opened: as on Android, only the top one is created.
				say("start screen MainUpdate, under another one: not created");
				return null;
			}
			say("start screen MainUpdate");
			previous.pause();
			mCurrent = Robolectric.buildActivity(MainUpdate.class, intent).setup();
			previous.stop().destroy();
			return null;
		}
		// A device would start another program's screen, but here nothing is started: the intent
		// is only recorded, the app's screen is paused, and the intent's action is returned as the
		// outcome.
		mOtherPrograms.add(intent);
		say("another program starts: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
		previous.pause();
		return sExitStatus != null ? look() : intent.getAction();
	}

	private String answerDialogs() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != mDialog && dialog.isShowing() && dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			say("dialog: \"" + shadowOf(alert).getMessage() + "\" buttons: [" + positive.getText() + "]"
					+ (negative.getVisibility() == View.VISIBLE ? " [" + negative.getText() + "]" : ""));
			if (mAnswers.isEmpty()) {
				return "waits on a dialog";
			}
			mDialog = dialog;
			String answer = mAnswers.removeFirst();
			say("press " + answer);
			boolean isNegative = answer.equalsIgnoreCase("negative") || answer.equalsIgnoreCase(negative.getText().toString());
			(isNegative ? negative : positive).performClick();
		} else if (UpdateView.mDialogType != null) {
			if (mAnswers.isEmpty()) {
				say("the update view's dialog " + UpdateView.mDialogType + " waits for a press");
				return "waits on a dialog";
			}
			String answer = mAnswers.removeFirst();
			say("press " + answer + " on the update view's dialog " + UpdateView.mDialogType);
			UpdateView.DialogEnterClickedEvent(answer);
			// The scene closes its dialog when a button is pressed.
			UpdateView.mDialogType = null;
		}
		return null;
	}

	private void showScreen() {
		if (mCurrent == null) {
			return;
		}
		Activity activity = mCurrent.get();
		StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + ":");
		describe(activity.getWindow().getDecorView(), screen);
		if (!screen.toString().equals(mScreen)) {
			mScreen = screen.toString();
			say("screen " + mScreen);
		}
	}

	private void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Its surface is created once the view is on screen. A GL view's surface is the engine's,
		// which this box does not have.
		if (view instanceof SurfaceView && !(view instanceof GLSurfaceView) && view.isAttachedToWindow() && mSurfaces.add(view)) {
			FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
		if (view instanceof LogoView || view instanceof UpdateView) {
			screen.append(" [").append(view.getClass().getSimpleName()).append("]");
		} else if (view instanceof TextView) {
			screen.append(" \"").append(((TextView) view).getText()).append("\"");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			screen.append(" [picture ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append("x")
					.append(((ImageView) view).getDrawable().getIntrinsicHeight()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}

	private static String path(DataSource source) {
		return ReflectionHelpers.getField(source, "dataSource");
	}

	private void say(String line) {
		mEvents.add(line);
		System.out.println("[device] " + line);
	}

	/** Leaves nothing outside the device's own folders, and lets the JVM exit again. */
	public void tearDown() {
		System.setSecurityManager(null);
		if (!mSdcardExisted) {
			MainCommon.deleteDir(mSdcard);
		} else if (!mSdcardRootExisted) {
			MainCommon.deleteDir(mSdcardRoot);
		}
	}

	/** A new process of the app on the same device data: its statics as a fresh start has them. */
	public static void newProcess() throws Exception {
		// Unlike a new process, the JVM keeps its loaded classes: only the statics below are
		// reset, and every other static keeps its value from the last launch.
		java.lang.reflect.Field nAdd = LogoView.class.getDeclaredField("nAdd");
		nAdd.setAccessible(true);
		nAdd.setInt(null, 0);
		java.lang.reflect.Field umeng = UmengBase.class.getDeclaredField("m_UmengBase");
		umeng.setAccessible(true);
		umeng.set(null, null);
		UpdateManager.DeleteInstance();
		UpdateManager.UpdateConfigType = "test";
		UpdateManager.bAbortUpdate = false;
		UpdateManager.s_ApkFileName = "";
		UpdateManager.s_ApkFileUrl = "";
		UpdateManager.s_ApkFileSize = 0;
		UpdateManager.mMaintainMessageList.clear();
		UpdateView.GUpdateView = null;
		UpdateView.mDialogType = null;
		UpdateView.mHostHandler = null;
		MainCommon.mChannel = "gardetia";
		MainCommon.SetGameDatabase("gardetia_club");
		MainCommon.mSDCardPath = null;
		MainCommon.mGardetiaV6 = false;
		LaunchConfig.mLaunchConfigMap.clear();
		LaunchConfig.bRestartAPK = false;
		MainApplication.mCurrentContext = null;
	}
}
