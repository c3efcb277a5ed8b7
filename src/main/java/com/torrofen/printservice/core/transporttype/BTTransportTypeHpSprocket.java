/*
 * Bluetooth variant that builds a DuplexTransport instead of the parent's SessionTransport, while
 * keeping the title "Bluetooth".
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.DuplexTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class BTTransportTypeHpSprocket extends BTTransportType {

	public BTTransportTypeHpSprocket(String name, String host) {
		super(name, host);
		// Same value the parent constructor has already assigned.
		this.name = "Bluetooth";
	}

	public BTTransportTypeHpSprocket() {
		this.name = "Bluetooth";
	}

	@Override
	public TransportBase createTransport() {
		return new DuplexTransport(id, connectionString);
	}

}
