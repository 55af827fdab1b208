/*
 * Checks the serial path against the socat pty. initSerial must write a fixed 16-byte frame, pass
 * each burst from the MCU to the callback as its own chunk, send data back, refuse a second
 * initSerial and leave Wi-Fi enabled. A second test drives SerialPort directly.
 */
package com.dalvotec.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rentalor.serialport.SerialPort;

/** initSerial opens /dev/ttyS3, sends the query frame, receives and sends; a port's close. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

	@Test
	public void initSerialOpensThePortQueriesReceivesAndSends() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so the later assertion shows that the SDK switched it on.
		wifi.setWifiEnabled(false);
		final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
		final McuEnd mcu = new McuEnd();
		try {
			final SerialOperate serial = SerialOperate.getInstance();
			serial.initSerial(context, "key1", 115200, 3, chunks::add);

			// The frame is header AA 55, then E0, ten zero bytes, E0 again, and C3 3C; it must
			// match byte for byte.
			assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, (byte) 0xE0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					(byte) 0xE0, (byte) 0xC3, 0x3C }, mcu.read(16));
			// Each burst is awaited before the next is written, so each must arrive as its own
			// chunk rather than merged with the other.
			mcu.write((byte) 1, (byte) 2, (byte) 3);
			assertArrayEquals(new byte[] { 1, 2, 3 }, chunks.poll(5, TimeUnit.SECONDS));
			mcu.write((byte) 4, (byte) 5);
			assertArrayEquals(new byte[] { 4, 5 }, chunks.poll(5, TimeUnit.SECONDS));
			serial.sendData(new byte[] { 9, 8, 7 });
			assertArrayEquals(new byte[] { 9, 8, 7 }, mcu.read(3));

			// The port is already open, so a second initSerial must throw.
			assertThrows(RuntimeException.class,
					() -> serial.initSerial(context, "key1", 115200, 3, chunks::add));
			assertTrue(wifi.isWifiEnabled());
		} finally {
			mcu.close();
		}
	}

	@Test
	public void closeEndsThePortThatOpenPortOpened() throws Exception {
		// A one-element array lets the lambda hand the stream out to the test.
		final OutputStream[] out = new OutputStream[1];
		final McuEnd mcu = new McuEnd();
		try {
			final SerialPort port = new SerialPort();
			port.openPort(115200, (ins, outs) -> out[0] = outs);
			out[0].write(7);
			assertEquals(7, mcu.read(1)[0]);
			// close must release the port, so writing through the stream it handed out now fails.
			port.close();
			assertThrows(IOException.class, () -> out[0].write(8));
		} finally {
			mcu.close();
		}
	}
}
