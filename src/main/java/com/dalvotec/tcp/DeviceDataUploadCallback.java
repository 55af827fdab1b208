/*
 * Receives the reply to the device data upload. A response body is only logged and a failed
 * request is ignored, so ConnectManager's state never changes here.
 */
package com.dalvotec.tcp;

import com.dalvotec.util.ResponseListener;
import com.dalvotec.util.JsonUtil;
import com.dalvotec.util.Logger;

import okhttp3.Response;

final class DeviceDataUploadCallback implements ResponseListener {
	private ConnectManager manager;
	DeviceDataUploadCallback(ConnectManager manager) {
		
	}
	@Override
	public final void onResponse(Response response) {
		String result = JsonUtil.ResponseToString(response);
		Logger.log("TCPConnect", "uploadDeviceDataTo_CloudServer result = " + result);
	}
	@Override
	public final void onFailure() {
		
	}
}
