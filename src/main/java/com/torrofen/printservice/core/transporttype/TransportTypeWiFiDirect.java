package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.WifiDirectTransport;

/**
 * host is the printer's P2P device address, which WifiDirectTransport connects to.
 */
public class TransportTypeWiFiDirect extends TransportType {

	public TransportTypeWiFiDirect(String name, String host) {
		super(name, host);
		this.name = "WiFi Direct";
	}

	@Override
	public TransportBase createTransport() {
		return new WifiDirectTransport(id, connectionString);
	}

}
