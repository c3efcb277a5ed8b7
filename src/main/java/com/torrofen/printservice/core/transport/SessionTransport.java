/*
 * Prints through a device connection that the device manager looks up by URI. openStream connects
 * only if no connection is held and wraps the output in a 1 KB buffer. disconnect closes the
 * stream and the connection and clears both, so the next openStream opens the device again.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.comm.device.DeviceConnection;
import com.torrofen.printservice.comm.device.DeviceManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class SessionTransport extends TransportBase {
	protected DeviceConnection connection = null;
	
	public SessionTransport(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		try {
			if (connection == null) connect();
		} catch (Exception e) {
			throw e;
		}
		os = new BufferedOutputStream(connection.getOutputStream(), 1024);
		return os;
	}
	
	@Override
	public void connect() throws Exception {
		DeviceManager manager = DeviceManager.getInstance(PrintersManager.context);
		// Open failures are logged and reported. They are thrown only when no previous connection
		// exists; otherwise connection keeps its previous value.
		try {
			connection = manager.getDevice(uri).open(PrintersManager.context);
		} catch (Exception e1) {
			e1.printStackTrace();
			PrintersManager.reportException(e1);
			if (connection == null) throw e1;
		}
	}
	
	@Override
	public void disconnect() throws Exception {
		// Blocks the calling thread for 5 s before anything is closed; subclasses that call
		// super.disconnect wait as well.
		Thread.sleep(5000);
		if (os != null) {
			os.close();
			os = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

}
