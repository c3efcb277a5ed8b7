/*
 * Base of the transports: holds the name and URI given at construction and the output stream os
 * that subclasses set. It defines openStream, connect, checkError and disconnect, where checkError
 * returns null when no error is found.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public abstract class TransportBase {
	protected OutputStream os;
	
	protected String name;
	protected String uri;

	public TransportBase(String name, String uri) {
		this.name = name;
		this.uri = uri;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUri() {
		return uri;
	}

	public abstract OutputStream openStream(boolean reConnect) throws Exception;
	
	public abstract void connect() throws Exception;
	
	public abstract String checkError() throws Exception;
	
	public abstract void disconnect() throws Exception;

}
