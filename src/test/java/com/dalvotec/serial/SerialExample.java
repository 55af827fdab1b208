/*
 * Runs the SDK long enough to watch it work. It sets the HTTP proxy, opens the serial port with a
 * callback that prints what the MCU sends, and reports the network as up. It then ticks once a
 * second, driving the main looper and writing a frame to the MCU every fifth second.
 */
package com.dalvotec.serial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example (README, "Run the example"): the app's and Android's part around the SDK, under
 * Robolectric, against the socat device and stubs/CloudServer.java. Runs for -Dexample.seconds (60).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExample {

	@Test
	public void run() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("cloud.port", "8080"));
		final Context context = RuntimeEnvironment.getApplication();
		final SerialOperate serial = SerialOperate.getInstance();
		serial.initSerial(context, "key1", 115200, 3, data -> {
			// For example, bytes 0x01 and 0xFF print as "example: MCU sent 01 ff".
			final StringBuilder hex = new StringBuilder("example: MCU sent");
			for (final byte b : data) {
				hex.append(String.format(" %02x", b));
			}
			System.out.println(hex);
		});

		final Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		up.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		context.sendBroadcast(up);

		final int seconds = Integer.getInteger("example.seconds", 60);
		// The real sleep keeps threads and sockets in step with wall time, while idleFor moves the
		// looper's clock by the same second so that posted tasks fall due.
		for (int second = 1; second <= seconds; second++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (second % 5 == 0) {
				// The fourth byte counts the seconds: at second 10 the frame is AA 55 01 0A C3 3C.
				serial.sendData(new byte[] { (byte) 0xAA, 0x55, 0x01, (byte) second, (byte) 0xC3, 0x3C });
			}
		}
		// Closing the reader ends the SDK's serial reading before the test returns.
		serial.reader.close();
	}
}
