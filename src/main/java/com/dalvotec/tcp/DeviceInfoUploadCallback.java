/*
 * Handles the reply to the device info upload by updating the persisted serial flag. It then
 * chains to ConnectManager.queryDevice on both success and failure.
 */
package com.dalvotec.tcp;

import com.dalvotec.util.ResponseListener;
import com.dalvotec.util.JsonUtil;
import com.dalvotec.util.Logger;

import okhttp3.Response;

import org.json.JSONObject;

final class DeviceInfoUploadCallback implements ResponseListener {
	private ConnectManager manager;
	DeviceInfoUploadCallback(ConnectManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onResponse(Response response) {
		String result = JsonUtil.ResponseToString(response);
		Logger.log("TCPConnect uploadDevicesInfo ", result);
		// A body without "result" skips both checks. If both match, appid_error is tested second,
		// so it wins and leaves the flag true.
		if (result.contains("result")) {
			JSONObject json = JsonUtil.stringToJson(result);
			if (JsonUtil.jsonGetInt(json, "result") == 0) {
				this.manager.serialEnabled = false;
				this.manager.saveSerialFlag();
			}
			if ("appid_error".equals(JsonUtil.jsonGetString(json, "err_msg"))) {
				this.manager.serialEnabled = true;
				this.manager.saveSerialFlag();
			}
		}
		this.manager.queryDevice();
	}

	@Override
	public final void onFailure() {
		Logger.log("TCPConnect uploadDevicesInfo", "onReqFailure");
		this.manager.queryDevice();
	}
}
