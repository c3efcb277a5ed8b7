/*
 * TPL transport type that builds a ProxyTransport; the comparator ranks it last among the IPv4
 * types.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.ProxyTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeTPL extends TransportType {

	public TransportTypeTPL(String name, String host) {
		super(name, host);
		this.name = "TPL";
	}
	
	@Override
	public TransportBase createTransport() {
		return new ProxyTransport(id, connectionString);
	}

}
