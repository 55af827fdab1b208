/*
 * Callbacks that TcpClient invokes from its reader thread when a connection opens, delivers data,
 * ends or fails to open.
 */
package com.dalvotec.tcp;

public interface TcpListener {
	void onDisconnected();
	void onDataReceived(byte[] data);
	void onConnected();
	void onConnectFailed();
}
