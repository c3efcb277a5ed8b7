/*
 * Opens a device connection in duplex mode so a job can both write to and read from the device.
 * The inherited openStream reuses the connection set here for output. openInputStream wraps the
 * same connection's input in a 1 KB buffer.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.comm.device.Device;
import com.torrofen.printservice.comm.device.DeviceManager;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class DuplexTransport extends SessionTransport {
	
	private InputStream is;

	public DuplexTransport(String name, String uri) {
		super(name, uri);
	}

	public InputStream openInputStream(boolean reConnect) throws Exception {
		try {
			if (connection == null) connect();
		} catch (Exception e) {
			throw e;
		}
		is = new BufferedInputStream(connection.getInputStream(), 1024);
		return is;
	}
	
	@Override
	public void connect() throws Exception {
		try {
			Device device = DeviceManager.getInstance(PrintersManager.context).getDevice(uri);
			try {
				connection = device.openWithMode(PrintersManager.context, Device.MODE_DUPLEX);
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportException(e);
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public void disconnect() throws Exception {
		// Closes the input side first; the parent then closes output and the connection after its
		// pause.
		if (is != null) {
			is.close();
			is = null;
		}
		super.disconnect();
	}
	
}
