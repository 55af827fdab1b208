/*
 * Owns one serial link as a singleton. initSerial opens the port, sends a query frame, starts a
 * ConnectManager and turns Wi-Fi on. The port callback fills in the streams and the reader, and
 * incoming data reaches dataListener through DataForwarder. SerialStateListener sets suspended,
 * which both sendData and forwarding check before acting.
 */
package com.dalvotec.serial;

import android.content.Context;
import android.net.wifi.WifiManager;

import rentalor.serialport.SerialPort;

import com.dalvotec.protocol.ProtocolFrame;
import com.dalvotec.tcp.ConnectManager;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialOperate {

	InputStream inputStream;

	OutputStream outputStream;

	private String serialName;

	private String serialDevice;

	private String serialKey;

	SerialReader reader;

	/**
	 * It is read on the reader thread and written by SerialStateListener, so volatile keeps the
	 * change visible across threads.
	 */
	volatile boolean suspended = false;

	DataReceiveListener dataListener;

	private static SerialOperate instance = new SerialOperate();

	private Context context;

	private String deviceKey;

	private SerialOperate() {

	}

	public static SerialOperate getInstance() {
		return instance;
	}

	private ProtocolFrame frameBuilder;

	public void initSerial(final Context context, final String deviceKey, final int baudRate, final int whichSerial, 
			final DataReceiveListener dListener) {
		// A non-null context marks a finished init, so a second call throws instead of opening the
		// port again.
		if (this.context != null) {
			throw new RuntimeException("SerialOperate dupclicate init Serial");
		}
		this.context = context;
		this.deviceKey = deviceKey;
		this.dataListener = dListener;
		this.frameBuilder = new ProtocolFrame();
		new SerialPort().openPort(baudRate, new PortOpenCallback(this));
		this.sendData(this.frameBuilder.buildQueryFrame((byte) -32));
		
		this.startMonitor();
		
		// 激活wifi
		enableWifi(this.context, true);
	}
	
	private static void enableWifi(final Context context, final boolean enable) {
		try {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startMonitor() {
		new ConnectManager(this.context, this.deviceKey, this.frameBuilder, new SerialStateListener(this));
	}

	// open
	private void openPort(final int baudRate) {
		new SerialPort().openPort(baudRate, new PortOpenCallback(this));
		this.sendData(this.frameBuilder.buildQueryFrame((byte) -32));
	}

	// send
	public void sendData(final byte[] data) {
		// With no reader the port has not opened, so sending throws. While suspended, the data is
		// dropped silently.
		if (this.reader != null) {
			if (this.suspended) {
				return;
			}
			this.reader.write(data);
		} else {
			throw new RuntimeException("Serial send data error");
		}
	}

	// close
	private void closeSerial() {
		this.reader.close();
	}
}
