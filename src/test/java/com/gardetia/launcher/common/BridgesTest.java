/*
 * Runs the app's broadcast bridges on Robolectric: analytics calls sent as UmengBase broadcasts,
 * input and raw bundles through JInputManager, plugin lists written to DeviceConfig.xml, and
 * payment orders through JPaymentManager. Each test sends from the app itself and, through
 * otherProgram, from a second installed package. It then idles the main looper so that the
 * broadcasts are delivered before it asserts. A broadcast from the second package is never acted
 * on, and that package never hears the app's input broadcasts. Device.newProcess runs before each
 * test and resets the statics, so no test sees another test's UmengBase instance.
 */
package com.gardetia.launcher.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The broadcast bridges that other processes of the platform use. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

	private Application mApp;

	@Before
	public void newProcess() throws Exception {
		Device.newProcess();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Another installed program, one that does not hold the platform's permission. */
	private Context otherProgram() throws Exception {
		// An empty PackageInfo requests no permissions, and the tests rely on the app's receivers
		// ignoring whatever this package sends.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(mApp.getPackageManager()).installPackage(info);
		return mApp.createPackageContext(info.packageName, 0);
	}

	private void umeng(String function, String event, String value) {
		umeng(mApp, function, event, value);
	}

	/**
	 * Packs the call into the three extras that UmengBase reads: the function name, the event and
	 * its value.
	 */
	private void umeng(Context from, String function, String event, String value) {
		from.sendBroadcast(new Intent(UmengBase.UMENG_BROADCAST_MESSAGE).putExtra(UmengBase.UMENG_FUNC_NAME, function)
				.putExtra(UmengBase.UMNEG_EVENT, event).putExtra(UmengBase.UMENG_EVENT_VALUE, value));
		// sendBroadcast only queues delivery on the main looper; idling the looper runs the
		// receiver now, so each call is handled before the next is sent and before any log is
		// checked.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void analyticsCallsSentByOtherProcessesArePerformedUntilUnprepared() throws Exception {
		UmengBase umeng = UmengBase.getInstance();
		umeng.prepareWork(mApp);

		umeng("SetUMengEvent", "Lobby_Open", "");
		// A key-value value is split into key=value pairs; here game-tennis becomes game=tennis,
		// as the check below shows.
		umeng("SetUMengKVEvent", "Lobby_Pick", "game-tennis-mode-solo");
		umeng("SetUMengLoginEventValue", "Login", "3");
		// This call comes from the other package, so its level-0 must never appear in the log.
		umeng(otherProgram(), "SetUMengStartLevel", "", "level-0");
		// Dash-separated fields map in order, as the asserts show: 6-sword-1-6-2 gives money 6,
		// item sword, number 1, price 6, payChannel 2, and 50-3 gives coin 50.0 and trigger 3.
		umeng("SetPayItem", "", "6-sword-1-6-2");
		umeng("SetPayVirtualCurrency", "", "6-60-2");
		umeng("SetBonusItem", "", "shield-1-3-2");
		umeng("SetBonusVirtualCurrency", "", "50-3");
		umeng("SetCostVirtualCurrency", "", "potion-2-5");
		umeng("SetUMengStartLevel", "", "level-1");
		umeng("SetUMengFailLevel", "", "level-1");
		umeng("ProfileSignIn", "", "user-7");
		umeng("ProfileSignOff", "", "");
		umeng("ProfileStartLobby", "", "lobby");
		// SetUMengLoginEventValue, ProfileStartLobby and setFinishLoading are only sent; no log of
		// theirs is checked.
		umeng("setFinishLoading", "", "");
		assertTrue(UpdateFlowTest.logged("UMengevent", "OnEvent(Lobby_Open)"));
		assertTrue(UpdateFlowTest.logged("UMeng event", "Lobby_Pick : {") && UpdateFlowTest.logged("UMeng event", "game=tennis"));
		assertTrue(UpdateFlowTest.logged("UMeng SetPayItem", "money = 6,item = sword,number = 1,price = 6,payChannel = 2"));
		assertTrue(UpdateFlowTest.logged("UMeng SetPayVirtualCurrency", "money = 6,coin = 60,payChannel = 2"));
		assertTrue(UpdateFlowTest.logged("UMeng SetBonusItem", "item = shield,num = 1,price = 3,trigger = 2"));
		assertTrue(UpdateFlowTest.logged("UMeng SetBonusVirtualCurrency", "coin3 = 50.0,trigger = 3"));
		assertTrue(UpdateFlowTest.logged("UMeng SetPayVirtualCurrency", "item = potion,number = 2,price = 5"));
		assertTrue(UpdateFlowTest.logged("UMeng SetUMengStartLevel", "start level  : level-1"));
		assertFalse(UpdateFlowTest.logged("UMeng SetUMengStartLevel", "level-0"));
		assertTrue(UpdateFlowTest.logged("UMeng SetUMengFailLevel", "fail level  : level-1"));
		assertTrue(UpdateFlowTest.logged("UMeng umGmAgntOnProfileSignIn", "ID = user-7"));
		assertTrue(UpdateFlowTest.logged("UMeng umGmAgntOnProfileSignOff", ""));

		// ProfileExitLobby logs its value as the finish level, and calls after it are no longer
		// performed: level-10 never appears in the log.
		umeng("ProfileExitLobby", "", "level-9");
		assertTrue(UpdateFlowTest.logged("UMeng SetUMengFinishLevel", "finish level  : level-9"));
		umeng("SetUMengStartLevel", "", "level-10");
		assertFalse(UpdateFlowTest.logged("UMeng SetUMengStartLevel", "level-10"));
	}

	@Test
	public void inputSentByBroadcastReachesAStartedReceiverWhole() throws Exception {
		JInputManager input = new JInputManager(mApp);
		List<JInputManager.JInputData> received = new ArrayList<JInputManager.JInputData>();
		List<Bundle> raw = new ArrayList<Bundle>();
		input.GetInputReceiver(received::add).StartServer();
		input.GetRawDataReceiver(raw::add).StartServer();
		Context other = otherProgram();
		// This broadcast from the other package carries index 9. received still ends with two
		// entries, so it is dropped.
		other.sendBroadcast(new Intent(JInputManager.JInputManager_InputData_Action).putExtra(JInputManager.JInputManager_InpuData_Index, 9));
		// This receiver is registered after the other package's own send, so it can only hear what
		// the app sends afterwards, and it must hear none of it.
		List<Intent> overheard = new ArrayList<Intent>();
		other.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				overheard.add(intent);
			}
		}, new IntentFilter(JInputManager.JInputManager_InputData_Action));

		// The arguments map as the asserts show: SendKeyDataBroadcast(2, 7, 1, 0, 23) arrives as
		// device type 2, plugin 7, index 1, key state 0 and key code 23.
		input.SendKeyDataBroadcast(2, 7, 1, 0, 23);
		// A sensor broadcast has no key, so key state and key code arrive as -1; the three axis
		// values arrive in order.
		input.SendSensorDataBroadcast(3, 8, 2, 0.5f, -1f, 9.8f);
		Bundle bundle = new Bundle();
		bundle.putString("Gesture", "swipe-left");
		input.SendBundleBroadcast(bundle);
		ShadowLooper.idleMainLooper();

		assertEquals(2, received.size());
		JInputManager.JInputData key = received.get(0);
		assertEquals("1 2 7 0 23", key.m_Index + " " + key.m_DeviceType + " " + key.m_PluginId + " " + key.m_KeyState + " " + key.m_KeyCode);
		JInputManager.JInputData sensor = received.get(1);
		assertEquals("2 3 8 -1 -1", sensor.m_Index + " " + sensor.m_DeviceType + " " + sensor.m_PluginId + " " + sensor.m_KeyState + " " + sensor.m_KeyCode);
		assertArrayEquals(new float[] { 0.5f, -1f, 9.8f }, sensor.m_Axis, 0f);
		assertEquals("swipe-left", raw.get(0).getString("Gesture"));
		assertEquals(0, overheard.size());
	}

	/**
	 * Builds a plugin list in which each id's mutex type is id % 2 (4 gets 0, 5 gets 1) and writes
	 * the file. It then reads the file back with the white space between tags removed, so the
	 * checks can match tags end to end.
	 */
	private String deviceConfig(int... ids) throws Exception {
		JInputManager.JInputConfigBuilder builder = new JInputManager(mApp).GetInputConfigBuilder();
		for (int id : ids) {
			builder.AddDevPluginInfo(id, id % 2);
		}
		builder.CreatDeviceConfigXml();
		File file = new File(mApp.getFilesDir(), "UserData/Lobby/DeviceConfig.xml");
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll(">\\s+<", "><");
	}

	@Test
	public void deviceConfigIsWrittenFromThePluginListAndRevisedToItsLength() throws Exception {
		String plugin = "<Plugin ID=\"%d\" MutexType=\"%d\"/>";
		assertTrue(deviceConfig(4, 5).contains(String.format(plugin + plugin, 4, 0, 5, 1)));
		// A shorter list written after a longer one leaves only its own entry: Plugins holds id 6
		// alone.
		String shorter = deviceConfig(6);
		assertTrue(shorter.contains("<Plugins>" + String.format(plugin, 6, 0) + "</Plugins>"));
		assertTrue(deviceConfig(1, 2, 3).contains(String.format(plugin + plugin + plugin, 1, 1, 2, 0, 3, 1)));
		// A truncated file whose Plugins element is never closed is replaced by a complete one.
		LauncherTestBase.write(new File(mApp.getFilesDir(), "UserData/Lobby/DeviceConfig.xml"), "<Root><Plugins>");
		assertTrue(deviceConfig(8).contains("<Plugins>" + String.format(plugin, 8, 0) + "</Plugins>"));
		JInputManager.JInputConfigBuilder builder = new JInputManager(mApp).GetInputConfigBuilder();
		// A path in a folder that does not exist makes ReviseNewXml return 0 without throwing.
		assertEquals(0, builder.ReviseNewXml(new File(mApp.getFilesDir(), "NoFolder/DeviceConfig.xml").getPath()));
	}

	@Test
	public void paymentRequestsAndRepliesReachAStartedReceiverWithEveryField() throws Exception {
		JPaymentManager payment = new JPaymentManager(mApp);
		List<String> received = new ArrayList<String>();
		payment.GetPaymentReceiver(new JPaymentManager.JPaymentListener() {
			@Override
			public void onRequestPayment(JPaymentManager.JPaymentOrder o) {
				received.add("request " + o.m_OrderId + " " + o.m_UserId + " " + o.m_ItemName + " " + o.m_ItemDescribe + " "
						+ o.m_HttpCallback + " " + o.m_Price + " " + o.m_GoodsId + " " + o.m_Status);
			}

			@Override
			public void onReplyPayment(JPaymentManager.JPaymentOrder o) {
				received.add("reply " + o.m_OrderId + " " + o.m_Status);
			}
		}).StartServer();

		// The request and the reply carry the same eight fields; only the status differs, new for
		// the request and paid for the reply.
		payment.SendRequestPayBroadCast("o-1", "u-2", "Sword", "A sharp one", "http://127.0.0.1/cb", "6.00", "g-3", "new");
		payment.SendReplyPayBroadCast("o-1", "u-2", "Sword", "A sharp one", "http://127.0.0.1/cb", "6.00", "g-3", "paid");
		// A reply from the other package that holds only an order id adds nothing: the list ends
		// with exactly the two entries checked below.
		otherProgram().sendBroadcast(new Intent(JPaymentManager.JPaymentManager_Order_Reply).putExtra(JPaymentManager.JPaymentManager_Order_OrderId, "o-1"));
		ShadowLooper.idleMainLooper();

		assertEquals("[request o-1 u-2 Sword A sharp one http://127.0.0.1/cb 6.00 g-3 new, reply o-1 paid]", received.toString());
	}
}
