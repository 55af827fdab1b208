/*
 * Fakes the cloud for tests. HTTP requests go through the JVM proxy to a MockWebServer, whose
 * dispatch records each one and answers from the answers map; take and quietFor read those records
 * in order. openTcp adds an acceptor that wraps each connection in a Device, whose thread captures
 * everything sent. The constructor sets the proxy properties JVM-wide and close does not reset
 * them, so the newest instance receives all later requests.
 */
package com.dalvotec.tcp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The cloud's HTTP servers for tests: a MockWebServer that the JVM's HTTP proxy points at, so the
 * code's own URLs reach it. It answers each path with the body set for its first part
 * ("/device/upload", "/device", "/server/comm/ip") and records the requests. Its TCP side,
 * once opened, accepts devices on port 39365.
 */
public final class FakeCloud extends Dispatcher {
	/**
	 * Keyed by encoded path only, without the query, so "/device?mac=x" is looked up as "/device".
	 */
	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<RecordedRequest>();
	private final MockWebServer server = new MockWebServer();

	public final BlockingQueue<Device> devices = new LinkedBlockingQueue<Device>();
	private ServerSocket tcp;

	public FakeCloud() throws IOException {
		server.setDispatcher(this);
		server.start();
		// Through a proxy, the request line carries the full URL, which url() relies on.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@Override
	public MockResponse dispatch(final RecordedRequest request) {
		requests.add(request);
		// A path with no answer set gets a 404.
		final String body = answers.get(HttpUrl.get(url(request)).encodedPath());
		return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
	}

	private static String url(final RecordedRequest request) {
		return request.getRequestLine().split(" ")[1];
	}

	/** The next request the cloud received, as "METHOD url body". */
	public String take() throws InterruptedException {
		final RecordedRequest request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the cloud", request);
		// A GET's body is empty, which leaves a trailing space in the result.
		return request.getMethod() + " " + url(request) + " " + request.getBody().readUtf8();
	}

	public boolean quietFor(final long millis) throws InterruptedException {
		return requests.poll(millis, TimeUnit.MILLISECONDS) == null;
	}

	public void openTcp() throws IOException {
		// The port is fixed, so a second openTcp while one is open fails to bind.
		tcp = new ServerSocket(39365);
		final Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					// Runs until close() closes the socket and accept throws.
					devices.add(new Device(tcp.accept()));
				}
			} catch (IOException e) {
				// closed by close()
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void close() throws IOException {
		server.shutdown();
		if (tcp != null) {
			tcp.close();
		}
	}

	/** One device's TCP connection: what it sent, as text (a heartbeat is a \0), until it ended. */
	public static final class Device {
		/**
		 * Bytes are appended as single chars without UTF-8 decoding. A StringBuffer is used
		 * because the test thread reads it while this thread writes.
		 */
		public final StringBuffer sent = new StringBuffer();
		public volatile boolean ended;
		private final Socket socket;

		Device(final Socket socket) {
			this.socket = socket;
			final Thread reader = new Thread(() -> {
				try {
					final InputStream in = socket.getInputStream();
					for (int b; (b = in.read()) >= 0;) {
						sent.append((char) b);
					}
				} catch (IOException e) {
					// closed
				}
				// Set at end of stream or on any read error.
				ended = true;
			});
			reader.setDaemon(true);
			reader.start();
		}

		public void write(final String text) throws IOException {
			socket.getOutputStream().write(text.getBytes("UTF-8"));
			socket.getOutputStream().flush();
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** Waits until the condition holds, running the main looper, where the code's Handler works, if idle. */
	public static void waitFor(final boolean idle, final BooleanSupplier condition) throws InterruptedException {
		// Runs at most 200 rounds of 50 ms, about 10 s. With idle set, each round also moves the
		// main looper 50 ms, and the final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			if (idle) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
