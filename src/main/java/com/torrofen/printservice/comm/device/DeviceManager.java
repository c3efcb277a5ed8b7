/*
 * Turns a connection string into a Bluetooth Device through one shared adapter, which is taken
 * from the application context the first time getInstance is called.
 */
package com.torrofen.printservice.comm.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.IOException;

/**
 * Finds Bluetooth printers by the address in their connection string.
 */
public class DeviceManager {
	private static DeviceManager instance;

	private final BluetoothAdapter adapter;

	private DeviceManager(Context context) {
		// A device without the Bluetooth service leaves adapter null, so every getDevice call then
		// fails with an IOException.
		BluetoothManager manager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : null;
	}

	public static synchronized DeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * uri is the device's hardware address, alone or after a scheme, such as
	 * "bt://00:11:22:AA:BB:CC".
	 */
	public Device getDevice(String uri) throws IOException {
		if (adapter == null) {
			throw new IOException("Bluetooth is not available");
		}
		int index = uri.indexOf("://");
		String address = (index >= 0 ? uri.substring(index + 3) : uri).toUpperCase();
		if (address.endsWith("/")) {
			address = address.substring(0, address.length() - 1);
		}
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IOException("Not a Bluetooth address: " + uri);
		}
		return new Device(adapter.getRemoteDevice(address));
	}

}
