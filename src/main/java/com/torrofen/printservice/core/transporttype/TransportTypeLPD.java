/*
 * LPD transport type that builds an LpdTransport from the id and connection string and is titled
 * "LPD".
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.LpdTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeLPD extends TransportType {

	public TransportTypeLPD(String name, String host) {
		super(name, host);
		this.name = "LPD";
	}

	@Override
	public TransportBase createTransport() {
		return new LpdTransport(id, connectionString);
	}

}
