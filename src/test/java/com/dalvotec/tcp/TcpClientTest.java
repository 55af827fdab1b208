/*
 * Runs TcpClient on its own thread against a local ServerSocket, to time its heartbeats and see
 * how it ends sessions.
 */
package com.dalvotec.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The TCP session's heartbeat, its giving up on a silent server and its end on a reset. */
public class TcpClientTest {

	@Test
	public void silenceBringsOneZeroByteAHeartbeatApartThenTheClientGivesUp() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// No listener is passed, so the client must cope with null here.
			final TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), null);
			// 400 ms keeps the test short: heartbeats come near 400 ms and 800 ms, then the client
			// closes, all within 2 s.
			client.heartbeatInterval = 400;
			new Thread(client).start();
			try (Socket socket = server.accept()) {
				final long connected = System.currentTimeMillis();
				final InputStream in = socket.getInputStream();
				assertEquals(0, in.read());
				final long first = System.currentTimeMillis() - connected;
				assertTrue("first heartbeat after " + first + " ms", first >= 350 && first < 800);
				assertEquals(0, in.read());
				assertEquals("the client closes after three heartbeats' silence", -1, in.read());
				assertTrue(System.currentTimeMillis() - connected < 2000);
			}
		}
	}

	@Test
	public void aResetConnectionIsReportedAtOnce() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			final CountDownLatch disconnected = new CountDownLatch(1);
			new Thread(new TcpClient("127.0.0.1", server.getLocalPort(), new TcpListener() {
				@Override
				public void onDisconnected() {
					disconnected.countDown();
				}

				@Override
				public void onDataReceived(final byte[] data) {
				}

				@Override
				public void onConnected() {
				}

				@Override
				public void onConnectFailed() {
				}
			})).start();
			try (Socket socket = server.accept()) {
				// Linger enabled with a zero timeout makes close send a reset, which the client
				// must report through onDisconnected within 3 s.
				socket.setSoLinger(true, 0);
			}
			assertTrue(disconnected.await(3, TimeUnit.SECONDS));
		}
	}
}
