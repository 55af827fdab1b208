package com.dalvotec.tcp;

import com.dalvotec.util.HttpCallback;
import com.dalvotec.util.JsonUtil;
import com.dalvotec.util.LogUtil;

import okhttp3.Response;

final class DeviceDataUploadCallback implements HttpCallback {
	private ConnectManager manager;
	DeviceDataUploadCallback(ConnectManager manager) {
		
	}
	@Override
	public final void onResponse(Response response) {
		String result = JsonUtil.ResponseToString(response);
		LogUtil.log("TCPConnect", new StringBuilder().append("uploadDeviceDataTo_CloudServer result = ").append(result).toString());
	}
	@Override
	public final void onFailure() {
		
	}
}
