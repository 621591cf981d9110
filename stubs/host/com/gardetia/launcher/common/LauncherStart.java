/*
 * The README's start: not part of the test run. It starts the update-server stand-in on 127.0.0.1
 * with a content folder, and launches MainStart on the device stand-in as the TV's launcher does.
 * System properties:
 *   answers  the answers to the dialogs met, in order, separated by commas (see Device)
 *   content  the folder that the server serves (default stubs/content); none: the server is down
 *   device   a folder that keeps the app's data (files/ and shared_prefs/) from one start to the next
 *   extras   extras of the launch intent, name=value separated by commas; true and false are booleans
 *   send     broadcasts that other programs send once the app has started, separated by semicolons:
 *            the action, then its extras as name=value, separated by spaces
 */
package com.gardetia.launcher.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File data = app.getFilesDir().getParentFile();
		String device = System.getProperty("device", "");
		if (!device.isEmpty()) {
			MainCommon.copyDir(new File(device), data);
		}
		String content = System.getProperty("content", "stubs/content");
		UpdateServer server = content.equals("none") ? null : new UpdateServer(new File(content), Device.PORT);
		String answers = System.getProperty("answers", "");
		Device tv = new Device(answers.isEmpty() ? new String[0] : answers.split(","));
		try {
			Intent intent = putExtras(Device.launcherIntent(), System.getProperty("extras", "").split(","));
			List<Intent> broadcasts = new ArrayList<Intent>();
			for (String send : System.getProperty("send", "").split(";")) {
				String[] words = send.trim().split(" ");
				if (!words[0].isEmpty()) {
					broadcasts.add(putExtras(new Intent(words[0]), Arrays.copyOfRange(words, 1, words.length)));
				}
			}
			tv.launch(intent, broadcasts.toArray(new Intent[0]));
		} finally {
			tv.tearDown();
			if (server != null) {
				server.stop();
			}
			if (!device.isEmpty()) {
				MainCommon.deleteDir(new File(device));
				for (String dir : new String[] { "files", "shared_prefs" }) {
					if (new File(data, dir).exists()) {
						MainCommon.copyDir(new File(data, dir), new File(device, dir));
					}
				}
			}
		}
	}

	private static Intent putExtras(Intent intent, String[] extras) {
		for (String extra : extras) {
			String[] pair = extra.split("=", 2);
			if (pair.length == 2 && (pair[1].equals("true") || pair[1].equals("false"))) {
				intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
			} else if (pair.length == 2) {
				intent.putExtra(pair[0], pair[1]);
			}
		}
		return intent;
	}
}
