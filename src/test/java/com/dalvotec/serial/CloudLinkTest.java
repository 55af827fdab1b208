/*
 * Drives the whole SDK from a network-up broadcast. The fake cloud answers the HTTP calls and
 * accepts the TCP session, while a socat pty plays the MCU. It checks registration, the address
 * lookup, the first TCP message, commands that suspend and resume the serial link, and the delayed
 * reconnect after the server drops the session. The SerialOperate singleton and the TB_SDK
 * preferences are shared with the code under test. The main looper must be idled by hand before
 * broadcast and scheduled work will run.
 */
package com.dalvotec.serial;

import static com.dalvotec.tcp.FakeCloud.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalvotec.tcp.FakeCloud;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** From the network-up broadcast to registration, address lookup and TCP commands. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {

	@Test
	public void networkUpRegistersLooksUpTheAddressAndCarriesCommands() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final SharedPreferences prefs = context.getSharedPreferences("TB_SDK", Context.MODE_PRIVATE);
		final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
		final FakeCloud cloud = new FakeCloud();
		// Answers are keyed by exact path, and any path not set here gets a 404.
		cloud.answers.put("/device/upload", "{\"result\":0}");
		cloud.answers.put("/device", "{\"enable\":1}");
		cloud.answers.put("/server/comm/ip", "{\"ip\":\"127.0.0.1\"}");
		// Port 39365 is fixed, so nothing else in the JVM may hold it while this test runs.
		cloud.openTcp();
		final McuEnd mcu = new McuEnd();
		try {
			final SerialOperate serial = SerialOperate.getInstance();
			serial.initSerial(context, "key1", 115200, 3, chunks::add);
			// Consumes the 16-byte query frame that initSerial sends, so later reads see only
			// bytes this test causes.
			mcu.read(16);

			final Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			up.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
			context.sendBroadcast(up);
			// Robolectric delivers the broadcast only when the main looper runs; without this idle
			// the receiver never sees it.
			shadowOf(Looper.getMainLooper()).idle();

			// The upload and the lookup go out together; the device query follows the upload's answer.
			final List<String> requests = new ArrayList<String>();
			for (int i = 0; i < 3; i++) {
				requests.add(cloud.take());
			}
			Collections.sort(requests);
			final String query = requests.get(0);
			final String lookup = requests.get(1);
			final String upload = requests.get(2);
			// take() joins method, URL and body, so the upload's JSON starts at the first brace
			// after the URL.
			assertTrue(upload, upload.startsWith("POST http://data.device-cloud.example/device/upload "));
			final JSONObject body = new JSONObject(upload.substring(upload.indexOf('{')));
			assertEquals("key1", body.getString("appid"));
			assertEquals("sdk_1.2.6", body.getString("android_ver"));
			assertTrue(body.has("mac") && body.has("mcu_ver"));
			assertTrue(lookup, lookup.startsWith("GET http://root.device-cloud.example/server/comm/ip"));
			// A GET has an empty body, which is why the expected string ends in a space; any space
			// in the mac must appear as %20 in the query.
			assertEquals("GET http://data.device-cloud.example/device?mac="
					+ body.getString("mac").replace(" ", "%20") + " ", query);

			// Idles the main looper while waiting, for work the SDK posts there; the looked-up
			// address must already be saved once the device connects.
			waitFor(true, () -> !cloud.devices.isEmpty());
			assertEquals("127.0.0.1", prefs.getString("tcp_ip", ""));
			final FakeCloud.Device device = cloud.devices.take();
			final long connected = System.nanoTime();
			waitFor(true, () -> device.sent.length() > 0);
			// The pause lets any further bytes arrive, so the equality check proves the first
			// message is the mac object alone. It must also have come within 2 s of the
			// connection.
			Thread.sleep(200);
			assertEquals("{\"mac\":\"" + body.getString("mac") + "\"}", device.sent.toString());
			assertTrue(System.nanoTime() - connected < TimeUnit.SECONDS.toNanos(2));

			device.sent.setLength(0);
			// A timestamp push must be echoed back with result 0 and the same time_stamp.
			device.write("{\"request\":\"/timestamp/push\",\"time_stamp\":1700000000}");
			waitFor(false, () -> device.sent.length() > 0);
			Thread.sleep(200);
			assertEquals("{\"result\":0,\"response\":\"/timestamp/push\",\"time_stamp\":1700000000}",
					device.sent.toString());

			// One command is split over two writes 200 ms apart, so the client must join both
			// pieces before it acts on the JSON.
			device.write("{\"device\":\"command\",");
			Thread.sleep(200);
			device.write("\"enable\":0}");
			// With enable 0 the link suspends, and serialFlag is persisted as true.
			waitFor(false, () -> serial.suspended);
			assertTrue(prefs.getBoolean("serialFlag", false));
			// While suspended, sendData writes nothing to the port, and bytes from the MCU never
			// reach the callback.
			serial.sendData(new byte[] { 1, 2 });
			assertTrue(mcu.silentFor(500));
			mcu.write((byte) 3);
			assertNull(chunks.poll(500, TimeUnit.MILLISECONDS));

			// enable 1 undoes the suspension: serialFlag becomes false and traffic flows both ways
			// again.
			device.write("{\"device\":\"command\",\"enable\":1}");
			waitFor(false, () -> !serial.suspended);
			assertFalse(prefs.getBoolean("serialFlag", true));
			serial.sendData(new byte[] { 4, 5 });
			assertArrayEquals(new byte[] { 4, 5 }, mcu.read(2));
			mcu.write((byte) 6);
			assertArrayEquals(new byte[] { 6 }, chunks.poll(5, TimeUnit.SECONDS));

			// After the server closes the session, a reconnect is scheduled on the main looper.
			// 9.9 s of looper time bring no new connection but 10.1 s do, so the delay lies
			// between those two.
			device.close();
			waitFor(false, () -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
			assertNull(cloud.devices.poll(300, TimeUnit.MILLISECONDS));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			final FakeCloud.Device again = cloud.devices.poll(5, TimeUnit.SECONDS);
			again.close();
		} finally {
			// The MCU end is closed first because its close also closes the SDK's reader.
			mcu.close();
			cloud.close();
		}
	}
}
