/*
 * Keeps the device's link to a cloud server. It caches the server IP and a serial flag in shared
 * preferences, listens for network changes, uploads device info, fetches the server IP when none
 * is cached, and holds one TcpClient whose JSON replies it parses. Control flows from
 * NetworkChangeListener and the HTTP callbacks into delayed handler messages and then into
 * connectTcp. Incoming TCP text returns through TcpEventListener to parseResponse. The
 * package-private fields tcpIp, tcpClient, handler, receiveBuffer, serialEnabled and prefsEditor
 * are shared between the callbacks, the TCP threads and the handler.
 */
package com.dalvotec.tcp;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.dalvotec.protocol.ProtocolFrame;
import com.dalvotec.receiver.NetWorkConnectReceiver;
import com.dalvotec.util.HttpUtil;
import com.dalvotec.util.JsonUtil;
import com.dalvotec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConnectManager {
	String appId;
	int tcpPort;
	Context context;
	DeviceStateListener stateListener;
	HttpUtil httpClient;
	private String mac;
	private String sessionId;
	private int mode;
	private String appVersion;
	private String deviceType;
	private int timeoutMs;
	private int maxRetry;
	private int retryDelay;
	private float longitude;
	private float latitude;
	private int heartbeat;
	String tcpIp;
	ProtocolFrame protocolFrame;
	Handler handler;
	/**
	 * Collects TCP text until it ends with "}", so a JSON object split across several reads is
	 * parsed once, when whole.
	 */
	String receiveBuffer;
	private SharedPreferences prefs;
	private String deviceId;
	private String serialNumber;
	private String lastMessage;
	String wxOpenId;
	String deviceCode;
	/**
	 * Set to true when the server sends enable 0 for the command device or the upload reports
	 * appid_error. Every change is persisted as serialFlag and reported to stateListener.
	 */
	boolean serialEnabled;
	/**
	 * Shared with ServerIpCallback, which stores the fetched IP through it.
	 */
	SharedPreferences.Editor prefsEditor;

	private NetWorkConnectReceiver networkReceiver;
	/**
	 * There is at most one client: connectTcp creates it only while this is null, and the TCP
	 * failure callbacks reset it to null before scheduling a reconnect.
	 */
	TcpClient tcpClient;
	private static String SDK_VERSION = "sdk_1.2.6";
	
	private void loadPreferences() {
        // Must run after context is set. The cached IP replaces the empty default, so a device
        // that once fetched an IP can connect without asking the server again.
        this.prefs = this.context.getSharedPreferences("TB_SDK", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.tcpIp = this.prefs.getString("tcp_ip", "");
        this.serialEnabled = this.prefs.getBoolean("serialFlag", false);
        // Reports the stored flag at start-up, so the listener sees the persisted state before any
        // server reply.
        if (this.stateListener != null) {
        	this.stateListener.onEnableChanged(this.serialEnabled);
        }
        this.httpClient = HttpUtil.getInstance();
        this.networkReceiver = new NetWorkConnectReceiver(new NetworkChangeListener(this));
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The receiver is built around NetworkChangeListener, which starts the upload and connect
		// sequence when it is given flag 1.
		this.context.registerReceiver(this.networkReceiver, filter);
	}
	
	/**
	 * Checks run in order, and only the first two return early. For example,
	 * {"result":0,"response":"mac"} acknowledges the MAC message and is dropped, and a reply with
	 * login 1 only records wx_openid and device.
	 */
	void parseResponse(String jsonInput) {
		if (JsonUtil.isJsonString(jsonInput)) {
			JSONObject obj = JsonUtil.stringToJson(jsonInput);
			if (JsonUtil.jsonGetInt(obj, "result") == 0) {
				if ("mac".equals(JsonUtil.jsonGetString(obj, "response"))) {
					return;
				}
			}
			if (JsonUtil.jsonGetInt(obj, "login") == 1) {
				this.wxOpenId = JsonUtil.jsonGetString(obj, "wx_openid");
				this.deviceCode = JsonUtil.jsonGetString(obj, "device");
				return;
			}
			if (JsonUtil.jsonGetInt(obj, "result") == 0) {
				String response = JsonUtil.jsonGetString(obj, "response");
				// While deviceCode is still empty, contains("") is true for any response, so every
				// result-0 reply clears wxOpenId.
				if (response.contains(deviceCode)) {
					this.wxOpenId = "";
				}
			}
			if ("/timestamp/push".equals(JsonUtil.jsonGetString(obj, "request"))) {
				String timeStamp = JsonUtil.jsonGetString(obj, "time_stamp");
				if (timeStamp.length() > 1) {
					// time_stamp is inserted unquoted, so a received "12345" is echoed as the
					// number 12345. Values of one character or less get no reply.
					String response = "{\"result\":0,\"response\":\"/timestamp/push\",\"time_stamp\":" + timeStamp + "}";
					sendMessage(response);
				}
			}
			if (obj.has("device") && obj.has("enable")) {
				String device = JsonUtil.jsonGetString(obj, "device");
				if ("command".equals(device)) {
					Logger.log("TCPConnect parsaTCP_ResponseData ", jsonInput);
					// enable 0 makes the flag true and any other value makes it false; the result
					// is then persisted and reported.
					serialEnabled = false;
					if (JsonUtil.jsonGetInt(obj, "enable") == 0) {
						serialEnabled = true;
					}
					saveSerialFlag();
				}
			}
		}
	}
	
	final void saveSerialFlag() {
		this.prefsEditor.putBoolean("serialFlag", this.serialEnabled);
		// commit writes synchronously, so the flag is stored before the listener hears of it.
		this.prefsEditor.commit();
		if (this.stateListener != null) {
			this.stateListener.onEnableChanged(this.serialEnabled);
		}
	}
	
	final void sendMessage(String message) {
		// Without a client, or for a null message, nothing is sent and nothing is queued.
		if (this.tcpClient != null && message != null) {
			byte[] messageBytes = message.getBytes();
			// TcpClient keeps a single pending buffer, so a message sent before the writer thread
			// has flushed the previous one replaces it. getBytes uses the platform default
			// charset.
			this.tcpClient.send(messageBytes);
		}
	}

	
	private void registerNetworkReceiver() {
		this.networkReceiver = new NetWorkConnectReceiver(new NetworkChangeListener(this));
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.context.registerReceiver(this.networkReceiver, filter);
	}

	void connectTcp() {
		try {
			Logger.log("TCPConnect", "connectCloud_TCPSer mTCP_SER_IP = " + this.tcpIp + " m_nPort = " + this.tcpPort);
			// A running or connecting client is never replaced; a reconnect depends on the TCP
			// callbacks clearing tcpClient first.
			if (this.tcpClient == null) {
				if (this.tcpIp != null && this.tcpIp.length() > 0) {
					this.tcpClient = new TcpClient(this.tcpIp, this.tcpPort, new TcpEventListener(this));
					// The client blocks while connecting and reading, so it gets its own thread;
					// once connected it starts a second thread for writing.
					Thread tcpThread = new Thread(this.tcpClient);
					tcpThread.start();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The callback queries the device record afterwards, whether the upload succeeds or fails.
	 */
	void uploadDeviceInfo() {
		String url = "http://data.device-cloud.example/device/upload";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mac", getMacAddress());
		params.put("appid", this.appId);
		params.put("mcu_ver", this.protocolFrame.getVersion());
		params.put("android_ver", SDK_VERSION);
		HttpUtil.getInstance().postJson(url, params, new DeviceInfoUploadCallback(this));
	}
	
	private void uploadDeviceData()	{
		String url = "http://data.device-cloud.example/device/data/upload";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mac", getMacAddress());
		params.put("comm_ip", this.tcpIp);
		params.put("longitude", 0.0F);
		params.put("latitude", 0.0F);
		params.put("loc_addr", null);

		this.httpClient.postJson(url, params, new DeviceDataUploadCallback(this));
		
	}

	
	/**
	 * ServerIpCallback stores the returned IP and schedules the TCP connection.
	 */
	void fetchServerIp() {
		String url = "http://root.device-cloud.example/server/comm/ip?token=YOUR_API_TOKEN";
		this.httpClient.get(url, new ServerIpCallback(this));
	}
	
	void queryDevice() {
		String url = "http://data.device-cloud.example/device?mac=" + getMacAddress();
		this.httpClient.get(url, new DeviceInfoCallback(this));
	}
	
	/**
	 * Reads the address file for wlan0 and falls back to eth0 when that file is missing or empty.
	 * The trailing newline is trimmed, so "aa:bb:cc:dd:ee:ff\n" becomes "aa:bb:cc:dd:ee:ff".
	 */
	static String getMacAddress() {
		String result = null;
		try {
			String macPath = "sys/class/net/wlan0/address";
			File wlanFile = new File(macPath);
			if (wlanFile.exists()) {
				FileInputStream fis = new FileInputStream(macPath);
				byte[] buffer = new byte[8192];
				int bytesRead = fis.read(buffer);
				fis.close();
				if (bytesRead > 0) {
					result = new String(buffer, 0, bytesRead, "utf-8");
				}
			}
			// If the eth0 file cannot be opened, the exception is caught below and result stays
			// null.
			if (result == null || result.length() == 0) {
				FileInputStream fis = new FileInputStream("sys/class/net/eth0/address");
				byte[] buffer = new byte[8192];
				int bytesRead = fis.read(buffer);
				fis.close();
				if (bytesRead > 0) {
					result = new String(buffer, 0, bytesRead, "utf-8");
				}
			}
			if (result.length() == 0 || result == null) {
				return "";
			}
		} catch (Exception e) {
			
		}
		// A null here means the reads failed, so callers get this fixed text in place of an
		// address, and ConnectHandler sends it as the mac value.
		if (result == null) {
			return "get MacAddress fail";
		}
		result = result.trim();
		return result;
	}

	public ConnectManager() {
		
	}

	public ConnectManager(Context context, String appId,
			ProtocolFrame protocolFrame, DeviceStateListener listener) {
		this.tcpIp = "";
		this.tcpClient = null;
		// Only the IP comes from the server and the preferences; the port is always this default.
		this.tcpPort = 39365;
		this.receiveBuffer  = "";
		this.wxOpenId = "";
		this.deviceCode = "";
		this.serialEnabled = false;
		this.handler = new ConnectHandler(this);
		this.stateListener = listener;
		this.context = context;
		this.appId = appId;
		this.protocolFrame = protocolFrame;
		// Called last because it reads context and stateListener and overwrites the tcpIp default
		// with the cached value.
		loadPreferences();
	}
	

}
