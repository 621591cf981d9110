/*
 * Drives the update against a server whose content each test damages, and checks what the user is
 * shown. That is a retry dialog with a toast naming the file and the error, a maintenance dialog,
 * a restart, or a hand-over to the package installer or uninstaller. Dialogs are answered from the
 * answers given to launch or Device.answer. A launch with no answer left stops on the dialog,
 * after which the test may mend the content and answer.
 */
package com.gardetia.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFailureTest extends LauncherTestBase {

	/** The game data's md5 list as the server builds it, kept as a file so that it can differ from the files. */
	private File fixGameList() throws Exception {
		// Freezing the list as a file keeps its entries even when a test later removes or changes
		// a listed file.
		File list = new File(mContent, "games/1.0/update_ol.xml");
		write(list, UpdateServer.md5List(list.getParentFile()));
		return list;
	}

	@Test
	public void fileMissingOnTheServerAsksToRetryAndTheRetrySucceedsOnceItIsBack() throws Exception {
		fixGameList();
		File engine = new File(mContent, "games/1.0/Engine/engine.txt");
		File away = new File(mTemp.getRoot(), "engine.txt");
		// Moving the file away after the list is written leaves the list naming a file the server
		// no longer has.
		Files.move(engine.toPath(), away.toPath());

		assertEquals("waits on a dialog", launch());
		assertEquals("RetryUpdate", UpdateView.mDialogType);
		assertTrue(mTv.mEvents.contains("toast: engine.txt Error-FileNotFound"));

		Files.move(away.toPath(), engine.toPath());
		// The retry dialog is answered with 1, after which the update runs again through to the
		// lobby.
		mTv.answer("1");
		assertEquals("lobby", mTv.run(60));
		assertEquals("game engine data 1.0\n", read(gamesData("Engine/engine.txt")));
	}

	@Test
	public void serverDownAsksToRetry() {
		mServer.stop();
		mServer = null;
		assertEquals("waits on a dialog", launch());
		assertEquals("RetryUpdate", UpdateView.mDialogType);
		assertTrue(mTv.mEvents.contains("toast: update_config.xml java.net.ConnectException: Connection refused"));
	}

	@Test
	public void fileWhoseBytesDoNotMatchItsMd5IsRefused() throws Exception {
		File list = new File(mContent, "launcher/common/update_ol.xml");
		write(list, UpdateServer.md5List(list.getParentFile()));
		String md5 = MD5Verifier.getFileMD5(new File(mContent, "launcher/common/Patch2/common_patch.txt"));
		// The recorded md5 of common_patch.txt is overwritten so that its download is refused, as
		// the toast below shows.
		write(list, read(list).replace(md5, "00000000000000000000000000000000"));
		// The patch file of an earlier start stays in place.
		write(files("Patch2/common_patch.txt"), "common launcher patch 0.9\n");

		assertEquals("waits on a dialog", launch());
		assertEquals("RetryUpdate", UpdateView.mDialogType);
		assertTrue(mTv.mEvents.contains("toast: common_patch.txt Error-MD5-Invalid"));
		// A refused file is not entered in the local list and does not replace the copy already on
		// the device.
		assertFalse(read(files("update_local_patch.xml")).contains("common_patch.txt"));
		assertEquals("common launcher patch 0.9\n", read(files("Patch2/common_patch.txt")));
	}

	@Test
	public void md5ListThatCanNotBeReadAsksToRetry() throws Exception {
		write(new File(mContent, "games/1.0/update_ol.xml"), "<Root><Engine><File name=\"engine.txt\" md5=\"\"/></Engine></Root>");

		assertEquals("waits on a dialog", launch());
		assertEquals("RetryUpdate", UpdateView.mDialogType);
		assertTrue(mTv.mEvents.contains("toast: update_ol.xml Error-MD5-Invalid"));
	}

	@Test
	public void maintenanceShowsThePageAndQuitExits() throws Exception {
		write(new File(mContent, UpdateServer.MAINTAIN_PAGE), "<html>\n<h4>Down for maintenance.</h4>\n<h4>Back at 10:00.</h4>\n</html>\n");
		MainCommon.SetCrashFlag(mApp, true);

		// Start games answers the crash-flag dialog and 1 answers QuitUpdate, which exits the app
		// and clears the crash flag.
		assertEquals("exit", launch("Start games", "1"));
		// Each h4 line of the page becomes one message, in order.
		assertEquals(Arrays.asList("Down for maintenance.", "Back at 10:00."), UpdateManager.mMaintainMessageList);
		assertTrue(mTv.mEvents.contains("press 1 on the update view's dialog QuitUpdate"));
		assertFalse(MainCommon.GetCrashFlag(mApp));
	}

	@Test
	public void maintenanceWhileTheMd5ListsAreFetchedShowsTheMaintenanceDialog() throws Exception {
		File other = mTemp.newFolder("maintained");
		write(new File(other, UpdateServer.MAINTAIN_PAGE), "<h4>Down for maintenance.</h4>\n");
		// A second server on the next port serves only the maintenance page. The config sends the
		// common launcher's files there, so maintenance is met while the md5 lists are fetched.
		UpdateServer maintained = new UpdateServer(other, Device.PORT + 1);
		File config = new File(mContent, "update_config.xml");
		write(config, read(config).replace("http://127.0.0.1:18090/launcher/common/", "http://127.0.0.1:18091/launcher/common/"));
		try {
			assertEquals("waits on a dialog", launch());
			assertEquals("QuitUpdate", UpdateView.mDialogType);
		} finally {
			// The base class's stop() stops only mServer, so this server is stopped here, even
			// when an assertion fails.
			maintained.stop();
		}
	}

	@Test
	public void downloadedLauncherCodeAsksToRestart() throws Exception {
		write(new File(mContent, "launcher/common/Patch2/gardetia-launcher-common.jiajiadexfile"), "code");

		// A downloaded code file leads to a restart, answered with 1, and the file is kept under
		// Patch2 with the apk ending.
		assertEquals("restart", launch("1"));
		assertTrue(files("Patch2/gardetia-launcher-common.apk").isFile());
	}

	private void offerNewerApk() throws Exception {
		new File(mContent, "apk").mkdirs();
		File apk = new File("target/stubs/gardetia-club-javapatch.apk");
		Files.copy(apk.toPath(), new File(mContent, "apk/" + apk.getName()).toPath());
		File config = new File(mContent, "update_config.xml");
		// The APK attributes are inserted into the gardetia element by replacing its opening text,
		// so the config must contain exactly that text; ApkSize is the file's real length.
		write(config, read(config).replace("<gardetia ", "<gardetia ApkVersion=\"2\" ApkFile=\"" + apk.getName()
				+ "\" ApkUrl=\"http://127.0.0.1:18090/apk/\" ApkSize=\"" + apk.length() + "\" "));
	}

	@Test
	public void newerApkAsksToInstallAndOkStartsTheInstaller() throws Exception {
		offerNewerApk();

		assertEquals(Intent.ACTION_VIEW, launch("1"));
		Intent install = mTv.mOtherPrograms.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer reads the package through the app's provider.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("content", install.getData().getScheme());
		try (Cursor apk = mApp.getContentResolver().query(install.getData(), null, null, null, null)) {
			assertTrue(apk.moveToFirst());
			// The provider reports the size of the copy in the files dir, so the installer is
			// given the downloaded file.
			assertEquals(files("gardetia-club-javapatch.apk").length(), apk.getLong(apk.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void apkSignedByAnotherKeyAsksToUninstall() throws Exception {
		offerNewerApk();
		mTv = new Device("1");
		// The signature is set only after the Device is built, because the Device constructor
		// gives the installed package the build's certificate. This other signature then differs,
		// and the answer 1 leads to uninstalling the app.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };

		assertEquals("exit", mTv.launch(Device.launcherIntent()));
		Intent uninstall = mTv.mOtherPrograms.get(0);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.gardetia.launcher.common", uninstall.getDataString());
	}
}
