package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeIPP extends TransportType {

	private String userAgent;
	
	/**
	 * name becomes id and host becomes the connection string. The display name is always "IPP".
	 */
	public TransportTypeIPP(String name, String host, String userAgent) {
		super(name, host);
		this.name = "IPP";
		this.userAgent = userAgent;
	}

	@Override
	public TransportBase createTransport() {
		return new IppTransport(id, connectionString, userAgent);
	}

	/**
	 * The path of the printer's print service ("/ipp", ...), which IppTransport takes as its path.
	 */
	public String getResource() {
		return userAgent;
	}

}
