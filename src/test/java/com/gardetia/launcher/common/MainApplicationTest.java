/*
 * Checks how the running app reacts to system broadcasts after it has reached the lobby with the
 * crash flag set. A home press, or a panel event during the logo, ends the app and clears the
 * crash flag. A long home press leaves everything as it was.
 */
package com.gardetia.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest extends LauncherTestBase {

	private static final String OPEN_JIA_SERVICE = "com.gardetia.launcher.common.OpenJiaService";

	/**
	 * The reason extra tells a short home press, homekey, apart from a long one, recentapps.
	 */
	private Intent home(String reason) {
		return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
	}

	/**
	 * Looks through every broadcast the device recorded, not only the last one.
	 */
	private boolean sent(String action) {
		for (Intent intent : mTv.mBroadcasts) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homePressDuringTheDownloadEndsTheApp() {
		assertEquals("lobby", launch());
		MainCommon.SetCrashFlag(mApp, true);

		mApp.sendBroadcast(home("homekey"));
		assertEquals("exit", mTv.run(5));
		assertFalse(MainCommon.GetCrashFlag(mApp));
		assertTrue(UpdateFlowTest.logged("UMengevent", "OnEvent(A1_Aborted_Download)"));
		assertTrue(sent(OPEN_JIA_SERVICE));
		assertTrue(mTv.mCurrent.get().isFinishing());
	}

	@Test
	public void longHomePressDoesNothing() {
		assertEquals("lobby", launch());
		MainCommon.SetCrashFlag(mApp, true);

		mApp.sendBroadcast(home("recentapps"));
		// A second passes with no outcome: the app neither exits nor hands over.
		assertEquals("timeout", mTv.run(1));
		assertTrue(MainCommon.GetCrashFlag(mApp));
		assertFalse(sent(OPEN_JIA_SERVICE));
	}

	@Test
	public void panelEventDuringTheLogoEndsTheApp() {
		assertEquals("lobby", launch());
		MainCommon.SetCrashFlag(mApp, true);

		// With the game state at the logo, the panel event exits the app and logs an aborted logo;
		// unlike the home press, it sends no OPEN_JIA_SERVICE broadcast.
		mApp.sendBroadcast(new Intent(MainCommon.GAMESTATEACTION).putExtra(MainCommon.GAMESTATEACTION, MainCommon.GAMESTATE_LOGO));
		mApp.sendBroadcast(new Intent("com.jamdeo.tv.policy.PANEL_EVENT"));
		assertEquals("exit", mTv.run(5));
		assertFalse(MainCommon.GetCrashFlag(mApp));
		assertTrue(UpdateFlowTest.logged("UMengevent", "OnEvent(A1_Aborted_Logo)"));
		assertFalse(sent(OPEN_JIA_SERVICE));
	}
}
