package com.dalvotec.tcp;

/**
 * Receives device enable-state changes and access errors from the connection manager.
 */
public interface DeviceStateListener {
	/**
	 * Device state changed
	 * @param enable reported device state
	 */
	void onEnableChanged(final boolean enable);
	
	/**
	 * Device access error
	 */
	void onFailed();
}
