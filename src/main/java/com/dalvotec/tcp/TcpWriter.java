/*
 * Runs on a second thread beside TcpClient's read loop. It writes whatever send placed in
 * pendingData, sends a heartbeat byte when the link is idle in both directions, and closes the
 * client once the server has been silent too long. Closing the socket also unblocks the reader
 * thread, so this loop is what ends a silent connection.
 */
package com.dalvotec.tcp;

import java.io.IOException;

public final class TcpWriter implements Runnable {
	private TcpClient tcpClient;
	
	public TcpWriter(TcpClient tcp) {
		this.tcpClient = tcp;
	}
	
	@Override
	public final void run() {
		while (!this.tcpClient.stopped) {
			try {
				if (this.tcpClient.output != null && this.tcpClient.pendingData != null) {
					this.tcpClient.output.write(this.tcpClient.pendingData);
					this.tcpClient.output.flush();
					// Cleared only after a successful write; after an IOException the same data is
					// written again on the next pass.
					this.tcpClient.pendingData = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            // With the 20000 ms interval, a heartbeat goes out once 20 s pass with nothing
            // received and nothing sent. Setting lastSendTime makes the next heartbeat wait
            // another 20 s; data writes above do not update it.
            if (this.tcpClient.heartbeatEnabled && System.currentTimeMillis() - this.tcpClient.lastReceiveTime > this.tcpClient.heartbeatInterval 
            		&& System.currentTimeMillis() - this.tcpClient.lastSendTime > this.tcpClient.heartbeatInterval) {
            	this.tcpClient.lastSendTime = System.currentTimeMillis();
                if (this.tcpClient.output != null) {
        			try {
    					this.tcpClient.output.write(this.tcpClient.heartbeatPacket);
    	            	this.tcpClient.output.flush();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
                }
            }
            /* Give up when nothing has been received for too long */
            if ((!this.tcpClient.heartbeatEnabled && System.currentTimeMillis() - this.tcpClient.lastReceiveTime > this.tcpClient.timeoutSeconds * 1000) 
            		|| (this.tcpClient.heartbeatEnabled && System.currentTimeMillis() - this.tcpClient.lastReceiveTime > this.tcpClient.heartbeatInterval * 3)) {
            	// With heartbeats on, the limit is 3 × 20000 = 60000 ms; with them off it is
            	// timeoutSeconds × 1000, so 30 s gives 30000 ms.
            	break;
            }
		}
		// Also reached when stopped was set elsewhere; close sets stopped again and shuts the
		// socket.
		this.tcpClient.close();
	}
}
