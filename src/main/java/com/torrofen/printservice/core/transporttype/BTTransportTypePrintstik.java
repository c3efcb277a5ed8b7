/*
 * Bluetooth variant whose transports are StreamTransport objects; its title stays "Bluetooth"
 * because the parent constructor sets the name.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.StreamTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class BTTransportTypePrintstik extends BTTransportType {

	public BTTransportTypePrintstik(String name, String host) {
		super(name, host);
	}
	
	@Override
	public TransportBase createTransport() {
		return new StreamTransport(id, connectionString);
	}

}
