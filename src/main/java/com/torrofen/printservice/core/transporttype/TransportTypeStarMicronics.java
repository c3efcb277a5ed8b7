/*
 * Star Micronics transport type whose createTransport returns a NullTransport2 built from the id
 * and connection string.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.NullTransport2;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeStarMicronics extends TransportType {

	public TransportTypeStarMicronics(String name, String host) {
		super(name, host);
		this.name = "StarMicronics";
	}
	
	@Override
	public TransportBase createTransport() {
		return new NullTransport2(id, connectionString);
	}

}
