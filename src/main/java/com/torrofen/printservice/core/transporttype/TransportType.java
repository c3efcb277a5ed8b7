/*
 * Serializable base for a printer connection description holding an id, a connection string and a
 * display name, where each subclass decides which TransportBase createTransport builds. getTitle,
 * getId and getDescription expose these fields through the Group interface, and equality compares
 * titles only.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.Group;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.Serializable;

abstract public class TransportType implements Group, Serializable {
	
	public String connectionString;
	public String name;
	public String id;
	

	public TransportType(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
	}

	public TransportType() {
	}
	
	abstract public TransportBase createTransport();
	
	@Override
	public String getTitle() {
		return name + (isIPv6() ? " (IPv6)" : "");
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return connectionString;
	}

	public boolean isIPv6() {
		return connectionString.indexOf("://[") >= 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TransportType)) return false;
		// Only the title counts, so two RAW entries on different IPv4 hosts are equal, since both
		// titles are "RAW".
		return ((TransportType) obj).getTitle().equals(this.getTitle());
	}
	

}
