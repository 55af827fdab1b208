/*
 * Runs one TCP connection. run opens the socket, starts a TcpWriter thread that drains pendingData
 * and sends heartbeats, and then reads on its own thread until stopped, end of stream or an I/O
 * error, reporting each stage to a TcpListener. send and the writer share pendingData and the
 * send/receive timestamps. close, which either thread may call, stops both loops.
 */
package com.dalvotec.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TcpClient implements Runnable {
	private String host;
	private int port;
	private Socket socket;
	boolean stopped = false;
	OutputStream output;
	private InputStream input;
	private TcpListener listener;
	private byte[] readBuffer = new byte[1024];
	/**
	 * Idle limit in seconds, which TcpWriter uses only when heartbeats are off.
	 */
	int timeoutSeconds;
	/**
	 * Single-slot buffer handed from send to TcpWriter. It is volatile so the writer thread sees
	 * the latest array, and the writer clears it after writing.
	 */
	volatile byte[] pendingData;
	boolean heartbeatEnabled = false;
	long lastSendTime;
	long lastReceiveTime;
	/**
	 * In milliseconds: a heartbeat goes out after 20 s of silence in both directions, and the link
	 * is dropped after 60 s without received data.
	 */
	int heartbeatInterval = 20000;
	/**
	 * A single zero byte.
	 */
	byte[] heartbeatPacket = new byte[1];
	
	private void setTimeout(int timeout) {
		this.timeoutSeconds = timeout;
	}
	
	public TcpClient(String host, int port, TcpListener listener) {
		this.host = host;
		this.port = port;
		this.listener = listener;
		// The public constructor always turns heartbeats on, so timeoutSeconds is not consulted
		// for these clients.
		heartbeatEnabled = true;
	}
	
	private TcpClient(String host, int port, int timeout, TcpListener listener) {
		this.host = host;
		this.port = port;
		this.timeoutSeconds = timeout;
		this.listener = listener;
	}

	private void setHeartbeatEnabled(boolean enabled) {
		this.heartbeatEnabled = enabled;
	}
	
	@Override
	public final void run() {
		try {
			this.socket = new Socket(this.host, this.port);
			this.output = this.socket.getOutputStream();
			this.input = this.socket.getInputStream();
			// Both timestamps start at connect time, so the writer's idle checks count from here.
			this.lastReceiveTime = System.currentTimeMillis();
			this.lastSendTime = this.lastReceiveTime;
			if (this.listener != null) {
				this.listener.onConnected();
			}
			Thread writerThread = new Thread(new TcpWriter(this));
			writerThread.start();
			while (!this.stopped) {
				if (this.input != null) {
					try {
						int bytesRead;
						// read blocks until data arrives and returns -1 at end of stream, which
						// ends the loop. When TcpWriter closes the socket, the blocked read
						// throws, which also ends the loop.
						if ((bytesRead = this.input.read(this.readBuffer)) >= 0) {
							// Copies exactly the bytes read, because readBuffer is reused by the
							// next read.
							byte[] data = new byte[bytesRead];
							System.arraycopy(this.readBuffer, 0, data, 0, bytesRead);
							this.lastReceiveTime = System.currentTimeMillis();
							if (this.listener != null) {
								this.listener.onDataReceived(data);
							}
						} else {
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			// Reported after any end of the read loop, including a close started by TcpWriter.
			if (this.listener != null) {
				this.listener.onDisconnected();
			}
		} catch (UnknownHostException e) {
			if (this.listener != null) {
				this.listener.onConnectFailed();
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onConnectFailed();
			}
			e.printStackTrace();
		} finally {
			// May run after TcpWriter or a listener has already closed the client; closing an
			// already closed socket has no effect.
			close();
		}
	}
	
	public final void send(byte[] data) {
		// Replaces any buffer that has not been written yet.
		this.pendingData = data;
	}
	public final void close() {
		this.stopped = true;
		this.pendingData = null;
		this.readBuffer = null;
		try {
			if (this.output != null) {
				this.output.close();
			}
			if (this.input != null) {
				this.input.close();
			}
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
