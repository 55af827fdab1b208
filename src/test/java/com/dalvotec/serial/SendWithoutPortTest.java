/*
 * Runs as a plain JUnit test, not under Robolectric, and needs the singleton never to have opened
 * a port. The exact message text is asserted, so changing it breaks this test.
 */
package com.dalvotec.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** sendData's error path, in a JVM where initSerial never ran. */
public class SendWithoutPortTest {

	@Test
	public void sendDataWithoutAnOpenPortThrows() {
		final RuntimeException e = assertThrows(RuntimeException.class,
				() -> SerialOperate.getInstance().sendData(new byte[] { 1 }));
		assertEquals("Serial send data error", e.getMessage());
	}
}
