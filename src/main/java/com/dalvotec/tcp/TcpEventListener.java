/*
 * Bridges TcpClient events to ConnectManager. On connect it schedules the MAC message; on failure
 * or disconnect it drops the client and schedules a reconnect attempt after 10 s. Received text is
 * assembled into complete JSON objects for parseResponse. These methods run on the TcpClient
 * reader thread, and the handler messages move the follow-up work onto the handler's thread.
 */
package com.dalvotec.tcp;

import com.dalvotec.util.Logger;

final class TcpEventListener implements TcpListener {
	private ConnectManager manager;
	
	TcpEventListener(ConnectManager manager) {
        this.manager = manager;
	}
	
	@Override
	public final void onDisconnected() {
		Logger.log("TCPConnect", "connectCloud_TCPSer onDisconnListener ******* ");
		if (this.manager.tcpClient != null) {
			this.manager.tcpClient.close();
		}
		this.manager.tcpClient = null;
		// Message 1 connects only if a network is up; otherwise the next network-available event
		// starts the connection again.
		this.manager.handler.sendEmptyMessageDelayed(1, 10000L);
	}

	@Override
	public final void onDataReceived(byte[] data) {
		if (data[0] == 0) {
			return;
		}
		String receivedData = new String(data).trim();
		this.manager.receiveBuffer += receivedData;
		// trim drops a trailing newline, so "{...}\n" still ends with "}". For example, the reads
		// {"result":0, and "response":"mac"} are joined and parsed once.
		if (!this.manager.receiveBuffer.endsWith("}")) {
			return;
		}
		this.manager.parseResponse(this.manager.receiveBuffer);
		Logger.log("TCPConnect onDataReceived ", receivedData);
		this.manager.receiveBuffer = "";
	}

	@Override
	public final void onConnected() {
		Logger.log("TCPConnect", "connectCloud_TCPSer onConnectedListener ===== ");
		this.manager.handler.sendEmptyMessageDelayed(2, 20L);
	}

	@Override
	public final void onConnectFailed() {
		Logger.log("TCPConnect", "connectCloud_TCPSer onConnFailListenr !!!!!! ");
		if (this.manager.tcpClient != null) {
			this.manager.tcpClient.close();
		}
		this.manager.tcpClient = null;
		this.manager.handler.sendEmptyMessageDelayed(1, 10000L);
	}	
}
