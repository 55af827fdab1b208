/*
 * Runs a blocking read loop on its own thread and hands each non-empty read to a listener as an
 * exactly sized array. It also writes outgoing bytes to the same port. close stops the loop and
 * closes both streams.
 */
package com.dalvotec.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialReader implements Runnable {

	private InputStream input;

	private OutputStream output;

	private ByteDataListener listener;

	private boolean running = true;
	
	private static int bufferSize = 1024;

	public SerialReader(final InputStream ins, final OutputStream outs, final ByteDataListener l) {
		this.input = ins;
		this.output = outs;
		this.listener = l;
	}

	@Override
	public final void run() {
		int len = 0;
		while (this.running) {
			final byte[] buf = new byte[bufferSize];
			try {
				if (this.input != null) {
					// A read of 0 or -1 delivers nothing and the loop keeps going. For example, a
					// read of 7 bytes yields a 7-byte copy.
					if ((len = this.input.read(buf)) > 0) {
						final byte[] result = new byte[len];
						System.arraycopy(buf, 0, result, 0, len);
						this.listener.onData(result);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void write(final byte[] data) {
		// Write failures are only printed, not thrown. A missing output stream is the one case
		// that reaches the caller as an exception.
		try {
			if (data != null) {
				if (this.output == null) {
					throw new RuntimeException("Serial did not init or been closed");
				}
				this.output.write(data);
				this.output.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void close() {
		this.running = false;
		try {
			if (this.input != null) {
				this.input.close();
			}
			if (this.output != null) {
				this.output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
