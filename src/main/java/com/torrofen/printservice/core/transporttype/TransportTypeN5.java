/*
 * Transport type that builds an N5Transport with an Android Context; it has only the implicit
 * constructor, so callers set id, connectionString, name and context directly.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.Context;

import com.torrofen.printservice.core.transport.N5Transport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeN5 extends TransportType {

	/**
	 * Transient, so it is null after deserialization.
	 */
	public transient Context context;
	
	@Override
	public TransportBase createTransport() {
		return new N5Transport(id, connectionString, context);
	}

}
