package com.dalvotec.serial;

/**
 * Receives raw byte chunks read from the serial port while not suspended.
 */
public interface DataReceiveListener {
	/**
	 * Receive data from serial
	 * @param data
	 */
	void onDataReceiveBuffListener(final byte[] data);
}
