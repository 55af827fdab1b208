/*
 * Runs the connection steps that other classes schedule as delayed messages. Message 1 connects to
 * the TCP server only when some network reports CONNECTED, and message 2 sends the device's MAC
 * address as the first JSON message of a new connection. Messages run on the Looper of the thread
 * that built ConnectManager, because the implicit Handler constructor binds to it.
 */
package com.dalvotec.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

final class ConnectHandler extends Handler {
	private ConnectManager manager;
	
    ConnectHandler(ConnectManager manager) {
		this.manager = manager;
	}
    
	public final void handleMessage(Message message) {
		boolean hasActiveNetwork;
		switch (message.what) {
		case 1:
			Context context = this.manager.context;
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			hasActiveNetwork = false;
			if (connectivityManager != null) {
				NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
				if (networkInfo != null) {
					for (int i = 0; i < networkInfo.length; i++) {
						// One connected network is enough; a null service or network list leaves
						// the flag false and skips connecting.
						if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							hasActiveNetwork = true;
							break;
						}
					}
				}
			}
			if (hasActiveNetwork) {
				manager.connectTcp();
			}
			break;
		case 2:

			String macJson = "{\"mac\":\"" + ConnectManager.getMacAddress() + "\"}";
			manager.sendMessage(macJson);
			break;
		}
	}
}
