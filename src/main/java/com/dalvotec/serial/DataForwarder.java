/*
 * Passes each chunk read from the serial port to the SerialOperate listener, which it reaches
 * through the port callback's owner.
 */
package com.dalvotec.serial;

final class DataForwarder implements ByteDataListener{

	private PortOpenCallback owner;

	DataForwarder(final PortOpenCallback callback) {
		this.owner = callback;
	}

	@Override
	public final void onData(final byte[] data) {
		if (this.owner.owner.dataListener != null) {
			// Data that arrives while suspended is dropped, not queued.
			if (this.owner.owner.suspended) {
				return;
			}
			this.owner.owner.dataListener.onDataReceiveBuffListener(data);
		}
	}	
}
