/*
 * Copies device-state reports into SerialOperate.suspended, so a true flag pauses both sending and
 * data forwarding. Failure reports are ignored.
 */
package com.dalvotec.serial;

import com.dalvotec.tcp.DeviceStateListener;

final class SerialStateListener implements DeviceStateListener {

	private SerialOperate serialOperate;
	
	SerialStateListener(final SerialOperate so) {
		this.serialOperate = so;
	}

	@Override
	public final void onEnableChanged(final boolean enable) {
		this.serialOperate.suspended = enable;
	}

	@Override
	public final void onFailed() {
		
	}

}
