package com.torrofen.printservice.comm.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth printer reached through the serial port profile (RFCOMM).
 */
public class Device {
	/**
	 * The connection also reads the printer's answers.
	 */
	public static final int MODE_DUPLEX = 1;

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;

	Device(BluetoothDevice device) {
		this.device = device;
	}

	public DeviceConnection open(Context context) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		try {
			socket.connect();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return new DeviceConnection(socket);
	}

	/**
	 * An RFCOMM socket always carries both directions, so every mode opens the same connection.
	 */
	public DeviceConnection openWithMode(Context context, int mode) throws IOException {
		return open(context);
	}

}
