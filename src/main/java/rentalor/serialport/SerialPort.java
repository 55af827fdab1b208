/*
 * Opens the serial device /dev/ttyS3 through a native library and hands its input and output
 * streams to a SerialPortListener. openPort builds a second instance with the private constructor,
 * which makes the device readable and writable through su when needed and calls the native open.
 * openPort then copies that instance's descriptor and streams into this one. The library loads
 * when the class initializes, so the native methods are available before any instance exists.
 */
package rentalor.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private String tag;
	private FileDescriptor fd = null;
	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;
	private boolean opened;
	public native String getTAG();
	private SerialPortListener listener;
	
	private static native FileDescriptor open(String path, int baudrate, int flags);
	public native void close();
	static {
		System.loadLibrary("_serial_port");
	}
	
	private InputStream getInputStream() {
		return inputStream;
	}

	private OutputStream getOutputStream() {
		return outputStream;
	}
	
	public SerialPort() {}
	
	public final void openPort(final int baudrate, SerialPortListener listener) {
		this.listener = listener;
		// An already opened port is not reopened and the listener is not called again, although
		// the new listener still replaces the old one.
		if (inputStream != null || outputStream != null) {
			return;
		}
		File device = new File("/dev/ttyS3");
		// Only IOException is caught here, so a SecurityException from the permission check
		// reaches the caller.
		try {
			/* The streams of a separately opened port are kept here, for close, and handed to the listener */
			SerialPort serialPort = new SerialPort(device, baudrate, 0);				
			this.fd = serialPort.fd;
			this.inputStream = serialPort.inputStream;
			this.outputStream = serialPort.outputStream;
			// The listener is called only when both streams exist.
			if (this.listener != null && this.inputStream != null && this.outputStream != null) {
				this.listener.onPortOpened(this.inputStream, this.outputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	private SerialPort(File device, int baudrate, int flags) throws IOException {
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
    		try {
    			Process superUser = Runtime.getRuntime().exec("/system/xbin/su");
    			String cmd = "chmod 777 " + device.getAbsolutePath() + "\n" + "exit\n";
    			superUser.getOutputStream().write(cmd.getBytes());
    			// A zero exit status is not enough on its own; the file must now also be readable
    			// and writable.
    			if ((superUser.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
    				throw new SecurityException();
    			}
    		} catch (Exception e) {
    			System.out.println("this method error");
    			e.printStackTrace();
    			// Any failure in this block, including an exec error, ends as a SecurityException.
    			throw new SecurityException();
    		}
        }
        /* Open the serial port */
        fd = open(device.getAbsolutePath(), baudrate, flags);
		// A null descriptor from the native open means the device could not be opened.
		if (fd == null) {
			throw new IOException();
		}
		// Both streams share the one descriptor.
		inputStream = new FileInputStream(fd);
		outputStream = new FileOutputStream(fd);
	}	
}
