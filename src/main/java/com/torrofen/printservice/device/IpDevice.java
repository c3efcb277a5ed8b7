/*
 * Network device whose extra identity is an IP address built from raw bytes and compared in
 * matchesDetails.
 */
package com.torrofen.printservice.device;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpDevice extends NetworkDevice {

	InetAddress ipAddress;

	IpDevice(String name, int kind, int flags, int port, byte[] address)
			throws UnknownHostException {
		super(name, kind, flags, port);
		// Throws UnknownHostException unless the array holds 4 or 16 bytes.
		this.ipAddress = InetAddress.getByAddress(address);
	}

	@Override
	boolean matchesDetails(NetworkDevice that) {
		return this.ipAddress.equals(((IpDevice) that).getIpAddress());
	}

	public InetAddress getIpAddress() {
		return this.ipAddress;
	}
}
