// Stand-in for the N5 terminal's printer service client, which no registry serves: the
// connection to the N5 printer service and the sender of its messages, one of each per app.
package com.rensalix.n5;

import com.rensalix.n5.client.N5MessageSender;
import com.rensalix.n5.client.N5ServiceConnection;

public final class N5Registry {

	private static final N5ServiceConnection serviceConnection = new N5ServiceConnection();

	public static N5ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	public static N5MessageSender getMessageSender() {
		return serviceConnection.getMessageSender();
	}
}
