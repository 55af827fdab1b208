/*
 * Turns connectivity-change broadcasts into a status of 1 or 0 for the listener given at
 * construction. Broadcasts with other actions, or without a NetworkInfo extra, report nothing, and
 * a null listener hears nothing.
 */
package com.dalvotec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

/**
 * 网络状态监听广播
 * 
 */
public class NetWorkConnectReceiver extends BroadcastReceiver {

	private OnReceiveListener listener;

	/**
	 * @param l listener notified of connectivity changes
	 */
	public NetWorkConnectReceiver(final OnReceiveListener l) {
		this.listener = l;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			final NetworkInfo networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				// Status 1 needs all three checks to pass. For example, a network that reports
				// CONNECTED but is not available sends 0.
				if (State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()
						&& networkInfo.isConnected()) {
					if (this.listener != null) {
						this.listener.onReceive(1);
					}
				} else {
					// unavailable
					if (this.listener != null) {
						this.listener.onReceive(0);
					}
				}
			}
		}
	}
}
