/*
 * Checks LaunchConfig on activities that are only built, so that the intent is the only thing that
 * feeds it. A first start builds the config from the intent extras and saves it. A start with
 * RestartAPK reads the saved values back, and a secure DownloadUrl changes where UpdateManager
 * fetches its config.
 */
package com.gardetia.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchConfigTest {

	@Before
	public void newProcess() throws Exception {
		Device.newProcess();
	}

	private static Activity startedWith(Intent intent) {
		// get() without setup runs no lifecycle method, so MainStart's own start code does not
		// run.
		return Robolectric.buildActivity(MainStart.class, intent).get();
	}

	@Test
	public void createdFromTheIntentAndReadBackOnRestart() {
		Activity first = startedWith(new Intent().putExtra("Game", "Tennis").putExtra("GameParam", "V6")
				.putExtra("UserRegion", "north").putExtra("ThirdAccount", "acc-1").putExtra("DownloadUrl", "cdn.example/gardetia_club/"));
		assertTrue(LaunchConfig.CreateLaunchConfig(first));
		// The Game extra is stored under GameName; a key that was never set, or that is unknown,
		// reads as empty text, not null.
		assertEquals("Tennis", LaunchConfig.GetLaunchConfigValue("GameName"));
		assertEquals("", LaunchConfig.GetLaunchConfigValue("ProxyUserName"));
		assertEquals("", LaunchConfig.GetLaunchConfigValue("NoSuchKey"));
		LaunchConfig.AddLaunchConfig(first, "IgnoreUpdate", "1");

		// Clearing the map models a new process: the values below can then only come from what was
		// saved.
		LaunchConfig.mLaunchConfigMap.clear();
		// With RestartAPK and a saved config, CreateLaunchConfig returns false and loads the saved
		// values, including the IgnoreUpdate that AddLaunchConfig added afterwards.
		assertFalse(LaunchConfig.CreateLaunchConfig(startedWith(new Intent().putExtra("RestartAPK", true))));
		assertTrue(LaunchConfig.bRestartAPK);
		assertEquals("Tennis", LaunchConfig.GetLaunchConfigValue("GameName"));
		assertEquals("V6", LaunchConfig.GetLaunchConfigValue("GameParam"));
		assertEquals("north", LaunchConfig.GetLaunchConfigValue("UserRegion"));
		assertEquals("acc-1", LaunchConfig.GetLaunchConfigValue("ThirdAccount"));
		assertEquals("cdn.example/gardetia_club/", LaunchConfig.GetLaunchConfigValue("DownloadUrl"));
		assertEquals("1", LaunchConfig.GetLaunchConfigValue("IgnoreUpdate"));
	}

	@Test
	public void secureDownloadUrlReplacesTheUpdateHost() throws Exception {
		Activity start = startedWith(new Intent().putExtra("DownloadUrl", "https://cdn.example/gardetia_club/"));
		LaunchConfig.CreateLaunchConfig(start);
		LauncherTestBase.write(new File(start.getFilesDir(), UpdateManager.HostListXml),
				"<HostList><Host type=\"official\" url=\"http://update.example/gardetia_club/update_config.xml\"/></HostList>");
		UpdateManager.GetInstance(start);
		// The config URL becomes DownloadUrl followed by update_config.xml, in place of the
		// official host's URL in HostList.xml.
		assertTrue(UpdateFlowTest.logged("UpdateManager", "UpdateConfigUrl=https://cdn.example/gardetia_club/update_config.xml "));
	}

	@Test
	public void restartWithoutASavedConfigCreatesItFromTheIntent() {
		// With RestartAPK set but nothing saved, it falls back to the intent and returns true.
		assertTrue(LaunchConfig.CreateLaunchConfig(startedWith(new Intent().putExtra("RestartAPK", true).putExtra("Game", "Golf"))));
		assertEquals("Golf", LaunchConfig.GetLaunchConfigValue("GameName"));
	}
}
