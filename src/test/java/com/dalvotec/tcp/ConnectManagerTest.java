/*
 * Exercises ConnectManager against FakeCloud. Each test builds a manager whose listener queues
 * every onEnableChanged value, then checks that queue, the TB_SDK preferences and the requests the
 * cloud saw. Preferences persist across start() calls within one test, so the second half of a
 * test sees what the first half stored.
 */
package com.dalvotec.tcp;

import static com.dalvotec.tcp.FakeCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalvotec.protocol.ProtocolFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of registration, address lookup, restart and TCP commands. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("TB_SDK", Context.MODE_PRIVATE);
	/**
	 * Every value the listener reports, in order; nextState waits up to 5 s for the next one.
	 */
	private final BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();
	private FakeCloud cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = new FakeCloud();
	}

	@After
	public void stopCloud() throws Exception {
		cloud.close();
	}

	/**
	 * Builds a fresh manager on each call; onFailed is ignored.
	 */
	private ConnectManager start() {
		return new ConnectManager(context, "key1", new ProtocolFrame(), new DeviceStateListener() {
			@Override
			public void onEnableChanged(final boolean enable) {
				states.add(enable);
			}

			@Override
			public void onFailed() {
			}
		});
	}

	private Boolean nextState() throws InterruptedException {
		return states.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void registrationRulesAndDeviceAnswers() throws Exception {
		// With an appid error, the listener must get false and then true, and serialFlag ends
		// true.
		cloud.answers.put("/device/upload", "{\"result\":1,\"err_msg\":\"appid_error\"}");
		cloud.answers.put("/device", "{\"online\":1}");
		start().uploadDeviceInfo();
		assertEquals(false, nextState());
		assertEquals(true, nextState());
		assertTrue(prefs.getBoolean("serialFlag", false));
		// Drains the upload and the device query. The device answer has no enable field, so no
		// further value may follow.
		cloud.take();
		cloud.take();
		assertNull("an answer without enable changes nothing", states.poll(500, TimeUnit.MILLISECONDS));

		// Here serialFlag starts true. A good registration with enable 0 must give true, then
		// false, then serialFlag false, then true.
		cloud.answers.put("/device/upload", "{\"result\":0}");
		cloud.answers.put("/device", "{\"enable\":0}");
		start().uploadDeviceInfo();
		assertEquals(true, nextState());
		assertEquals(false, nextState());
		assertFalse(prefs.getBoolean("serialFlag", true));
		assertEquals(true, nextState());
	}

	@Test
	public void aShortAddressIsNotSaved() throws Exception {
		cloud.answers.put("/server/comm/ip", "{\"ip\":\"1.2.3.4\"}");
		start().fetchServerIp();
		waitFor(false, () -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		assertEquals("", prefs.getString("tcp_ip", ""));
	}

	@Test
	public void aRestartUsesTheSavedFlagAndAddress() throws Exception {
		// This is a restart with a saved flag and address. The constructor must report true at
		// once, as poll without a timeout shows.
		prefs.edit().putBoolean("serialFlag", true).putString("tcp_ip", "127.0.0.1").commit();
		cloud.answers.put("/device/upload", "{}");
		cloud.openTcp();
		final ConnectManager manager = start();
		assertEquals(true, states.poll());
		try {
			// A network state of 1 starts registration and a TCP connection to the saved address,
			// with no fresh lookup.
			new NetworkChangeListener(manager).onReceive(1);
			waitFor(true, () -> !cloud.devices.isEmpty());
			assertTrue(cloud.take().startsWith("POST http://data.device-cloud.example/device/upload "));
			assertTrue(cloud.take().startsWith("GET http://data.device-cloud.example/device?mac="));
			assertTrue("no address lookup", cloud.quietFor(500));
		} finally {
			// The client is closed here even when an assertion fails, so the session does not
			// outlast the test.
			manager.tcpClient.close();
		}
	}

	@Test
	public void loginRecordsTheUserUntilAResultNamesItsDevice() {
		final ConnectManager manager = start();
		// Login stores wx_openid. Only a result whose response ends with the login's device, dev9,
		// clears it to "", while /order/dev8 leaves it unchanged.
		manager.parseResponse("{\"login\":1,\"wx_openid\":\"user7\",\"device\":\"dev9\"}");
		assertEquals("user7", manager.wxOpenId);
		manager.parseResponse("{\"result\":0,\"response\":\"/order/dev8\"}");
		assertEquals("user7", manager.wxOpenId);
		manager.parseResponse("{\"result\":0,\"response\":\"/order/dev9\"}");
		assertEquals("", manager.wxOpenId);
	}
}
