/*
 * Labels this transport kind "WPRT", whatever name the caller passed, and on request builds a
 * WprtTransport from its id and connection string.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.WprtTransport;

/**
 * WS-Print. Ranks 4 in TransportTypeComparator, between IPP and TPL.
 */
public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String name, String host) {
		super(name, host);
		this.name = "WPRT";
	}

	@Override
	public TransportBase createTransport() {
		// Each call returns a new transport, so callers do not share one.
		return new WprtTransport(id, connectionString);
	}

}
