/*
 * Reacts to flag 1 (network available) by uploading device info. With no cached IP it fetches one,
 * and that callback schedules the connection itself. Otherwise, if no client exists, it posts
 * handler message 1 after 20 ms to connect with the cached IP.
 */
package com.dalvotec.tcp;

import com.dalvotec.receiver.OnReceiveListener;
import com.dalvotec.util.Logger;

final class NetworkChangeListener implements OnReceiveListener  {
	private ConnectManager manager;
	
	NetworkChangeListener(ConnectManager manager) {
        this.manager = manager;
	}
	
	@Override
	public final void onReceive(int netFlag) {
		if (netFlag == 1) {
			this.manager.uploadDeviceInfo();
			Logger.log("TCPConnect", "dynamicReceive onReceive NETWORK_AVAILABLE");
			if (this.manager.tcpIp != null && this.manager.tcpIp.length() == 0) {
				this.manager.fetchServerIp();
			} else if (this.manager.tcpClient == null) {
				this.manager.handler.sendEmptyMessageDelayed(1, 20L);
			}
		}
	}
}
