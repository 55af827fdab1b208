/*
 * Checks HttpUtil, JsonUtil and Logger directly. It times HttpUtil's retries against a refused
 * port and watches Logger's buffered file on Robolectric's external storage.
 */
package com.dalvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The helpers callers may use: HttpUtil's retries, JsonUtil's rules and Logger's file. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void eachPostJsonRetriesThreeTimesThreeSecondsApartThenFailsOnce() throws Exception {
		final int port;
		// Binding and then closing gives a free port that nobody listens on, so each connection is
		// refused quickly.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		final AtomicInteger[] failures = { new AtomicInteger(), new AtomicInteger() };
		final long start = System.nanoTime();
		// Two posts are started back to back, and each must run its own retries.
		for (final AtomicInteger failed : failures) {
			HttpUtil.getInstance().postJson("http://127.0.0.1:" + port + "/device/upload", new LinkedHashMap<String, Object>(),
					failingOn(failed));
		}
		for (int i = 0; i < 150 && failures[0].get() + failures[1].get() < 2; i++) {
			Thread.sleep(100);
		}
		final long seconds = (System.nanoTime() - start) / 1000000000L;
		// Three retries 3 s apart put a failure at about 9 s. Both landing between 9 and 12 s
		// shows the posts retry side by side, since one after the other would take about 18 s.
		assertTrue("both failed after " + seconds + " s", seconds >= 9 && seconds < 12);
		// The extra wait is longer than one retry gap, so any further callback would raise a count
		// to 2.
		Thread.sleep(3500);
		assertEquals(1, failures[0].get());
		assertEquals(1, failures[1].get());
	}

	@Test
	public void postJsonReportsAMapThatMakesNoJsonAsAFailure() {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		// org.json cannot write NaN, so the map yields no JSON. The failure must be reported
		// before postJson returns, because the count is checked without waiting.
		map.put("latitude", Float.NaN);
		final AtomicInteger failures = new AtomicInteger();
		HttpUtil.getInstance().postJson("http://127.0.0.1:1/device/data/upload", map, failingOn(failures));
		assertEquals(1, failures.get());
	}

	private static ResponseListener failingOn(final AtomicInteger failures) {
		return new ResponseListener() {
			@Override
			public void onResponse(final Response response) {
			}

			@Override
			public void onFailure() {
				failures.incrementAndGet();
			}
		};
	}

	@Test
	public void jsonRules() throws Exception {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		// A null map gives an empty string, not "{}".
		assertEquals("", JsonUtil.map2JsonString(null));
		assertEquals("{}", JsonUtil.map2JsonString(map));
		map.put("mac", "aa:bb");
		map.put("n", 5);
		map.put("ver", null);
		assertEquals("{\"mac\":\"aa:bb\",\"n\":5,\"ver\":null}", JsonUtil.map2JsonString(map));
		// Quotes, a backslash and a newline must survive a round trip through JSONObject.
		map.put("mac", "say \"hi\"\\\n");
		assertEquals("say \"hi\"\\\n", new JSONObject(JsonUtil.map2JsonString(map)).getString("mac"));
		assertTrue(JsonUtil.isIP("192.168.1.20"));
		// An address with three parts, or with a part of four digits, is rejected.
		assertFalse(JsonUtil.isIP("192.168.1"));
		assertFalse(JsonUtil.isIP("1921.168.1.2"));
		// Leading zeros still count as a number string.
		assertTrue(JsonUtil.isNumStr("0123"));
		assertFalse(JsonUtil.isNumStr("12a"));
	}

	@Test
	public void loggerWritesTheFileOnceItsBufferPasses512Chars() throws Exception {
		// Robolectric's external storage must be marked mounted before Logger can write there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File file = new File(Environment.getExternalStorageDirectory(), "TBLog.txt");
		final String line = new String(new char[200]).replace('\0', 'x');
		// 600 chars pass 512 on their own, so the file exists right afterwards, which delete
		// confirms.
		Logger.log("T0", line + line + line);
		assertTrue("a line past 512 chars is written at once", file.delete());
		// Two 200-char entries with their prefixes stay under 512 and are held in the buffer. The
		// third pushes past the limit, and all three are written, each ending with \r\n.
		Logger.log("T1", line);
		Logger.log("T2", line);
		assertFalse(file.exists());
		Logger.log("T3", line);
		final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("T1 --- ") && text.contains("T3 --- ") && text.endsWith(line + "\r\n"));
	}
}
