package com.dalvotec.receiver;

/**
 * Callback for connectivity changes reported by the network broadcast receiver.
 */
public interface OnReceiveListener {
	/**
	 * Network state changed
	 * @param status 1: Network available, 0:Network unavailable
	 */
	void onReceive(int status);
}
