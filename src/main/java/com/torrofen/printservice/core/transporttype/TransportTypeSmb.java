/*
 * SMB transport type that builds an SmbTransport from the id and connection string and is titled
 * "SMB".
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.SmbTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeSmb extends TransportType {

	public TransportTypeSmb(String name, String host) {
		super(name, host);
		this.name = "SMB";
	}

	@Override
	public TransportBase createTransport() {
		return new SmbTransport(id, connectionString);
	}

}
