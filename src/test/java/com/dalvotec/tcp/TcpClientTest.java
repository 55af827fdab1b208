package com.dalvotec.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The TCP session's heartbeat and its giving up on a silent server. */
public class TcpClientTest {

	@Test
	public void silenceBringsOneZeroByteAHeartbeatApartThenTheClientGivesUp() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			final TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), null);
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
}
