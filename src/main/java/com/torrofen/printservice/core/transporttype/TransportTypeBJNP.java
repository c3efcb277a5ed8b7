/*
 * Labels this transport kind "BJNP", whatever name the caller passed, and on request builds a
 * BjnpTransport from its id and connection string.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.BjnpTransport;
import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Ranks 0 in TransportTypeComparator, the first of the IPv4 kinds.
 */
public class TransportTypeBJNP extends TransportType {

	public TransportTypeBJNP(String name, String host) {
		super(name, host);
		this.name = "BJNP";
	}

	@Override
	public TransportBase createTransport() {
		// Each call returns a new transport, so callers do not share one.
		return new BjnpTransport(id, connectionString);
	}

}
