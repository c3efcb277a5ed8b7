// Stand-in for the N5 terminal's printer service client, which no registry serves: the
// connection to the N5 printer service. That service exists only on N5 terminals; this stand-in
// is never bound to it.
package com.rensalix.n5.client;

public class N5ServiceConnection {

	private final N5MessageSender messageSender = new N5MessageSender();

	public boolean isBound() {
		return false;
	}

	public N5MessageSender getMessageSender() {
		return messageSender;
	}
}
