/*
 * Hands out the streams of one connected RFCOMM socket, which Device.open creates after a
 * successful connect; this connection owns the socket until close.
 */
package com.torrofen.printservice.comm.device;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open connection to a Device.
 */
public class DeviceConnection {
	private final BluetoothSocket socket;

	DeviceConnection(BluetoothSocket socket) {
		this.socket = socket;
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public void close() throws IOException {
		socket.close();
	}

}
