/*
 * Reads a device-info reply. When the reply holds an enable field, sets
 * ConnectManager.serialEnabled and reports that value to the state listener. Replies that do not
 * look like JSON are ignored.
 */
package com.dalvotec.tcp;

import com.dalvotec.util.JsonUtil;
import com.dalvotec.util.Logger;
import com.dalvotec.util.ResponseListener;

import okhttp3.Response;

import org.json.JSONObject;

final class DeviceInfoCallback implements ResponseListener {

	private ConnectManager target;

	DeviceInfoCallback(final ConnectManager cm) {
		this.target = cm;
	}

	@Override
	public final void onResponse(final Response response) {
		final String result = JsonUtil.ResponseToString(response);
		if (JsonUtil.isJsonString(result)) {
			final JSONObject json = JsonUtil.stringToJson(result);
			Logger.log("TCPConnect getDeviceInfor ", result);
			if (json.has("enable")) {
				// Only 0 yields true. {"enable":0} gives true and {"enable":1} gives false. A
				// value that jsonGetInt cannot read comes back as -1, which also gives false.
				this.target.serialEnabled = false;
				if (JsonUtil.jsonGetInt(json, "enable") == 0) {
					this.target.serialEnabled = true;
				}
				if (this.target.stateListener != null) {
					this.target.stateListener.onEnableChanged(this.target.serialEnabled);
				}
			}
		}
	}

	@Override
	public final void onFailure() {
		Logger.log("TCPConnect getDeviceInfor ", " onReqFailure ");
	}

}
