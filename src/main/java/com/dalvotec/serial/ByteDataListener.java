package com.dalvotec.serial;

/**
 * Receives each chunk read by SerialReader, sized exactly to the bytes read.
 */
public interface ByteDataListener {
	/**
	 * receive data
	 * @param data
	 */
	void onData(final byte[] data);

}
