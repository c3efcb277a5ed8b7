/*
 * Bluetooth transport type whose transports are SessionTransport objects built from the id and
 * connection string; both constructors fix the display name to "Bluetooth".
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.SessionTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class BTTransportType extends TransportType {


	public BTTransportType(String name, String host) {
		super(name, host);
		this.name = "Bluetooth";
	}

	/**
	 * Leaves id and connectionString null until a caller assigns them.
	 */
	public BTTransportType() {
		this.name = "Bluetooth";
	}

	@Override
	public TransportBase createTransport() {
		return new SessionTransport(id, connectionString);
	}

}
