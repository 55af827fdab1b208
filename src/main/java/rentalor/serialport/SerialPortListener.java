/*
 * One callback carries both streams; after SerialPort.close, writing to the output stream throws
 * IOException.
 */
package rentalor.serialport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the streams of a serial port once SerialPort.openPort has opened it.
 */
public interface SerialPortListener {
	void onPortOpened(InputStream ins, OutputStream outs);
}
