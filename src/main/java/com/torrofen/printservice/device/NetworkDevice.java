/*
 * Base for network devices: equality needs the same concrete class, equal name, kind and flags,
 * then the subclass check in matchesDetails; port, address and timestamp are never compared.
 */
package com.torrofen.printservice.device;

import java.net.InetAddress;

public abstract class NetworkDevice extends DeviceIdentity {

	InetAddress address;

	int port;

	long timestamp;

	NetworkDevice(String name, int kind, int flags, int port) {
		super(name, kind, flags);
		this.port = port;
		// Records the creation time in milliseconds.
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NetworkDevice && matches((NetworkDevice) o);
	}

	boolean matches(NetworkDevice that) {
		return that != null && this.getClass() == that.getClass() && super.equals(that)
				&& this.matchesDetails(that);
	}

	abstract boolean matchesDetails(NetworkDevice that);

	public void setAddress(InetAddress address) {
		this.address = address;
	}
}
