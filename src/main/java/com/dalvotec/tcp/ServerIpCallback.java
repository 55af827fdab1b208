/*
 * Takes the server IP from the HTTP reply, stores it in ConnectManager and schedules handler
 * message 1 to connect after 20 ms. A failed request does nothing, so no connection is attempted
 * until the next network event.
 */
package com.dalvotec.tcp;

import com.dalvotec.util.ResponseListener;
import com.dalvotec.util.JsonUtil;

import okhttp3.Response;

import org.json.JSONObject;

final class ServerIpCallback implements ResponseListener {
	private ConnectManager manager;
	
	ServerIpCallback(ConnectManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onResponse(Response response) {
		String result = JsonUtil.ResponseToString(response);
		if (JsonUtil.isJsonString(result)) {
			JSONObject json = JsonUtil.stringToJson(result);
			this.manager.tcpIp = JsonUtil.jsonGetString(json, "ip");
			if (this.manager.tcpIp.length() > 7) {
				this.manager.prefsEditor.putString("tcp_ip", this.manager.tcpIp);
				this.manager.prefsEditor.commit();
			}
			this.manager.handler.sendEmptyMessageDelayed(1, 20L);
		}
	}
	@Override
	public final void onFailure() {
		
	}
}
