/*
 * Gives tests the MCU's side of the serial line. A daemon thread copies every byte the SDK writes
 * into a queue, read and silentFor wait on that queue with timeouts, and write sends bytes for the
 * SDK to receive. The constructor blocks until socat has made both links. close must run after
 * each test, or the socat process outlives it.
 */
package com.dalvotec.serial;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The MCU's end of a socat pty pair whose other end is /dev/ttyS3, the device SerialPort opens.
 * close() closes the SDK's SerialReader, if one was started, then ends socat.
 */
final class McuEnd {
	private final Process socat;
	private final FileOutputStream out;
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

	McuEnd() throws Exception {
		final File end = new File("target/mcu").getAbsoluteFile();
		// A stale link would satisfy the wait below before socat is ready, so it is removed first.
		new File("/dev/ttyS3").delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS3",
				"pty,raw,echo=0,link=" + end).inheritIO().start();
		// Waits at most 100 × 50 ms = 5 s for socat to create both links.
		for (int i = 0; i < 100 && !(end.exists() && new File("/dev/ttyS3").exists()); i++) {
			Thread.sleep(50);
		}
		final FileInputStream in = new FileInputStream(end);
		out = new FileOutputStream(end);
		final Thread reader = new Thread(() -> {
			try {
				// Ends at end of stream, or when socat's exit makes the read fail.
				for (int b; (b = in.read()) >= 0;) {
					received.add(b);
				}
			} catch (IOException e) {
				// socat ended
			}
		});
		// A daemon thread does not keep the JVM alive after the tests finish.
		reader.setDaemon(true);
		reader.start();
	}

	byte[] read(final int count) throws InterruptedException {
		final byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			// Each byte gets its own 5 s allowance, and the failure message says how many bytes
			// arrived before the wait ran out.
			final Integer b = received.poll(5, TimeUnit.SECONDS);
			assertNotNull("MCU end got " + i + " of " + count + " bytes", b);
			data[i] = b.byteValue();
		}
		return data;
	}

	boolean silentFor(final long millis) throws InterruptedException {
		// A byte that does arrive is removed from the queue, so a later read will not see it.
		return received.poll(millis, TimeUnit.MILLISECONDS) == null;
	}

	void write(final byte... data) throws IOException {
		out.write(data);
		out.flush();
	}

	void close() throws Exception {
		if (SerialOperate.getInstance().reader != null) {
			SerialOperate.getInstance().reader.close();
		}
		socat.destroy();
		socat.waitFor();
	}
}
