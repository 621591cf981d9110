/*
 * Follows whole starts of the app on the Device through to the lobby broadcast. The starts covered
 * are the first download, a later start that fetches only a changed file, the logo movie, a
 * restart that skips the update, the test host's notice and the crash dialog. Each launch returns
 * its outcome and leaves its events in mEvents in order, so the tests check order with indexOf.
 * Device.newProcess between launches resets the statics while the files stay. logged searches
 * Robolectric's captured log and is shared with the other test classes.
 */
package com.gardetia.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends LauncherTestBase {

	@Test
	public void firstStartDownloadsVerifiesAndHandsOverToTheLobby() throws Exception {
		assertEquals("lobby", launch());

		// The start screen shows the picture, the version and the checking text, in the order of
		// the view tree.
		assertTrue(mTv.mEvents.contains("screen MainStart: [picture 320x180] \"1.0\" \"Checking for updates...\""));
		assertTrue(mTv.mEvents.contains("start screen MainUpdate"));
		assertTrue(files("Asset2/Launcher/jiajiaResource/StringList.xml").isFile());
		assertTrue(read(files("HostList.xml")).contains("type=\"official\""));
		assertTrue(files("Yundonghui_LaunchConfig.xml").isFile());
		assertTrue(logged("MainUpdate", "onNotifyDownloadProgress TaskGame"));

		// Launcher patch: files dir; game data: moved from GamesData_Cache into GamesData.
		assertEquals("launcher patch of the gardetia channel\n", read(files("Patch2/channel_patch.txt")));
		assertTrue(recorded(files("update_local_patch.xml"), "common_patch.txt", files("Patch2/common_patch.txt")));
		assertEquals("lobby data 1.0\n", read(gamesData("Lobby/lobby.txt")));
		assertFalse(files("www.vendor.example/gardetia_club/GamesData_Cache/Lobby/lobby.txt").exists());
		String gameList = read(files("update_local.xml"));
		assertTrue(recorded(files("update_local.xml"), "engine.txt", gamesData("Engine/engine.txt")));
		// Downloaded game files must not be writable by other users.
		assertFalse(Files.getPosixFilePermissions(gamesData("Engine/engine.txt").toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		// Another channel's files and the lobby's dynamic data are not downloaded.
		assertTrue(gamesData("Lobby/ChannelDir$/gardetia/channel.txt").isFile());
		assertFalse(gamesData("Lobby/ChannelDir$/other/channel.txt").exists());
		assertFalse(gamesData("Lobby/DynamicData/state.txt").exists());
		assertFalse(gameList.contains("DynamicData"));
	}

	@Test
	public void secondStartGoesToTheLobbyAndFetchesAChangedFileAlone() throws Exception {
		assertEquals("lobby", launch());

		Device.newProcess();
		int before = mTv.mEvents.size();
		assertEquals("lobby", mTv.launch(Device.launcherIntent()));
		// Only this launch's events are checked: an unchanged second start goes straight to the
		// lobby without MainUpdate.
		assertFalse(mTv.mEvents.subList(before, mTv.mEvents.size()).contains("start screen MainUpdate"));

		write(new File(mContent, "games/1.0/Lobby/lobby.txt"), "lobby data 1.1\n");
		Device.newProcess();
		// Clearing the log keeps only this launch's download lines.
		ShadowLog.clear();
		assertEquals("lobby", mTv.launch(Device.launcherIntent()));
		assertEquals("lobby data 1.1\n", read(gamesData("Lobby/lobby.txt")));
		List<String> downloads = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UpdateTask.TAG)) {
			if (item.msg.contains("Start download : ")) {
				// The regex keeps the path after the server's root, so the list names each
				// download by its path on the server: only the config and the changed lobby file.
				downloads.add(item.msg.replaceAll(".* : http://127.0.0.1:18090/(\\S+) to: .*", "$1"));
			}
		}
		assertEquals("[update_config.xml, games/1.0/Lobby/lobby.txt]", downloads.toString());
	}

	@Test
	public void splashWithALogoMovieGoesOnToTheLobbyWhenItEndsOrFails() throws Exception {
		File movie = files("Patch2/Launcher/jiajiaResource/LogoMovie2.mp4");
		// With a movie file under Patch2, the start screen shows a LogoView rather than the
		// picture.
		write(movie, "movie");
		// The patch's picture can't be decoded: the movie shows all the same.
		write(files("Patch2/Launcher/jiajiaResource/jiajialog.jpg"), "");
		assertEquals("lobby", launch());
		int ended = mTv.mEvents.indexOf("the movie ended");
		assertTrue(mTv.mEvents.indexOf("a movie plays: LogoMovie2.mp4") > mTv.mEvents.indexOf("screen MainStart: [LogoView] \"1.0\""));
		// MainUpdate starts only after the movie has ended.
		assertTrue(ended > 0 && mTv.mEvents.indexOf("start screen MainUpdate") > ended);

		// The player can't play an empty file: its error goes on the same way.
		write(movie, "");
		Device.newProcess();
		assertEquals("lobby", mTv.launch(Device.launcherIntent()));
		// The Device fails an empty file partway through, and the launch still reaches the lobby.
		assertTrue(mTv.mEvents.contains("the movie failed"));
	}

	@Test
	public void restartWithIgnoreUpdateStartsTheLobbyAtOnce() throws Exception {
		// A saved config with IgnoreUpdate 1 is read back because of RestartAPK and skips the
		// update, so the checking text never shows.
		write(files("Yundonghui_LaunchConfig.xml"), "<Root><Game Name=\"\" GameParam=\"\" IgnoreUpdate=\"1\"/></Root>");
		mTv = new Device();
		assertEquals("lobby", mTv.launch(Device.launcherIntent().putExtra("RestartAPK", true)));
		assertFalse(mTv.mEvents.toString().contains("Checking for updates"));
	}

	@Test
	public void testHostShowsItsNoticeBeforeTheLogo() throws Exception {
		write(files("HostList.xml"), "<HostList><Host type=\"test\" url=\"http://127.0.0.1:18090/update_config.xml\"/></HostList>");
		// ok is not the negative button's text, so the Device presses the positive button.
		assertEquals("lobby", launch("ok"));
		int notice = mTv.mEvents.indexOf("dialog: \"This is a test build.\" buttons: [ok]");
		assertTrue(notice >= 0);
		assertTrue(mTv.mEvents.indexOf("screen MainStart: [picture 320x180] \"1.0\" \"Checking for updates...\"") > notice);
	}

	@Test
	public void crashFlagOffersTheRepairAndBothButtonsGoOn() throws Exception {
		MainCommon.SetCrashFlag(mApp, true);
		assertEquals("lobby", launch("Repair data"));
		assertTrue(mTv.mEvents.contains("dialog: \"The last session did not end normally. Repair the game data?\" buttons: [Repair data] [Start games]"));

		Device.newProcess();
		// Start games is the negative button's text, so this time the negative button is pressed;
		// both buttons lead on to the lobby.
		mTv.answer("Start games");
		assertEquals("lobby", mTv.launch(Device.launcherIntent()));
		assertTrue(mTv.mEvents.contains("press Start games"));
	}

	@Test
	public void updateViewHandsKeysToTheRenderer() {
		Robolectric.buildActivity(MainUpdate.class).setup();
		UpdateView.GetInstance().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		UpdateView.GetInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The keys reach the renderer through the main looper: DPAD_CENTER arrives as
		// KEYCODE_ENTER, and BACK arrives unchanged.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(logged("Cocos2dxRenderer", "handleKeyDown " + KeyEvent.KEYCODE_ENTER));
		assertTrue(logged("Cocos2dxRenderer", "handleKeyDown " + KeyEvent.KEYCODE_BACK));
	}

	/**
	 * True when any message under exactly this tag contains the text; the other test classes use
	 * it to check the app's log.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
