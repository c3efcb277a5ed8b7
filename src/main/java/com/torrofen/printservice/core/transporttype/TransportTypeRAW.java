/*
 * RAW transport type that builds a RawTransport from the id and connection string and is titled
 * "RAW".
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.RawTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeRAW extends TransportType {

	public TransportTypeRAW(String name, String host) {
		super(name, host);
		this.name = "RAW";
	}

	@Override
	public TransportBase createTransport() {
		return new RawTransport(id, connectionString);
	}

}
