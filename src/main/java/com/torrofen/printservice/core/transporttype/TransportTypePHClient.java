/*
 * Transport type titled "ptp" that builds an XmlHttpTransport from the id, connection string, user
 * agent and an XML element.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.XmlHttpTransport;

import org.w3c.dom.Element;

public class TransportTypePHClient extends TransportType {

	private String userAgent;
	/**
	 * Transient, so it is null in a deserialized copy, and createTransport then passes null.
	 */
	private transient Element element;
	
	public TransportTypePHClient(String name, String host, String userAgent, Element element) {
		super(name, host);
		this.userAgent = userAgent;
		this.name = "ptp";
		this.element = element;
	}

	@Override
	public TransportBase createTransport() {
		return new XmlHttpTransport(id, connectionString, userAgent, element);
	}

}
