/*
 * Gives each update test a fresh app process, its own copy of the server content that the test may
 * edit, an UpdateServer on Device.PORT, and helpers to launch the app and read its files. launch
 * makes a new Device on every call. stop tears the Device down and stops the server after every
 * test.
 */
package com.gardetia.launcher.common;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** A new process of the app on the device stand-in, with the update server serving a copy of stubs/content. */
public abstract class LauncherTestBase {

	/**
	 * JUnit deletes this folder after each test, so edits to the copied content never reach the
	 * next test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	protected Context mApp;
	protected File mContent;
	protected UpdateServer mServer;
	protected Device mTv;

	@Before
	public void startServer() throws Exception {
		Device.newProcess();
		mApp = RuntimeEnvironment.getApplication();
		mContent = mTemp.newFolder("content");
		MainCommon.copyDir(new File("stubs/content"), mContent);
		mServer = new UpdateServer(mContent, Device.PORT);
	}

	@After
	public void stop() {
		if (mTv != null) {
			mTv.tearDown();
		}
		// A test that stops the server itself sets mServer to null, so the server is not stopped
		// twice.
		if (mServer != null) {
			mServer.stop();
		}
	}

	protected String launch(String... answers) {
		mTv = new Device(answers);
		return mTv.launch(Device.launcherIntent());
	}

	protected File files(String path) {
		return new File(mApp.getFilesDir(), path);
	}

	/** Where the game data lands: the files dir is the device's roomiest storage. */
	protected File gamesData(String path) {
		return files("www.vendor.example/gardetia_club/GamesData/" + path);
	}

	/** The local md5 list names the file with the md5 of the bytes on the device. */
	protected static boolean recorded(File list, String name, File file) throws Exception {
		// Only the first line that names the file decides: its md5 must equal the MD5 of the file
		// now on the device. A file that no line names gives false.
		for (String line : read(list).split("\n")) {
			if (line.contains("name=\"" + name + "\"")) {
				return line.contains("md5=\"" + MD5Verifier.getFileMD5(file) + "\"");
			}
		}
		return false;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
