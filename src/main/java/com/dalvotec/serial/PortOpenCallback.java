/*
 * When the port opens, stores its streams on SerialOperate and starts a SerialReader on a new
 * thread; a DataForwarder carries that reader's data onward.
 */
package com.dalvotec.serial;

import rentalor.serialport.SerialPortListener;

import java.io.InputStream;
import java.io.OutputStream;

final class PortOpenCallback implements SerialPortListener {

	final SerialOperate owner;

	PortOpenCallback(final SerialOperate so) {
		this.owner = so;
	}

	@Override
	public final void onPortOpened(final InputStream ins, final OutputStream outs) {
		owner.inputStream = ins;
		owner.outputStream = outs;
		// init receive thread
		owner.reader = new SerialReader(owner.inputStream, owner.outputStream, new DataForwarder(this));
		new Thread(owner.reader).start();
	}

}
