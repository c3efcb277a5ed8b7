/*
 * PDF transport type that returns a NullTransport; the constructor assigns the fields directly,
 * with the same effect as the parent's two-argument constructor.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.NullTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypePDF extends TransportType {

	public TransportTypePDF(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
		this.name = "PDF";
	}

	@Override
	public TransportBase createTransport() {
		return new NullTransport(id, connectionString);
	}

}
