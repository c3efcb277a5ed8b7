/*
 * SANE transport type that builds a TransportSANE; the constructor sets the fields itself instead
 * of calling the parent's two-argument constructor, with the same result.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportSANE;

public class TransportTypeSANE extends TransportType {

	public TransportTypeSANE(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
		this.name = "SANE";
	}

	@Override
	public TransportBase createTransport() {
		return new TransportSANE(id, connectionString);
	}

}
