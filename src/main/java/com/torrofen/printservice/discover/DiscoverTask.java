package com.torrofen.printservice.discover;

import android.content.Context;

import java.util.Set;

/**
 * Base of the discovery threads. The thread takes the discovery's name ("snmp", "cloud", "smb",
 * "business", "wifidirect"); subclasses do their work in run and stop it in destroy.
 */
public abstract class DiscoverTask extends Thread {

	protected Context context;

	/**
	 * How long the discovery may run, in milliseconds.
	 */
	protected int timeout;

	/**
	 * Ids (or, for SMB, printer URLs) the caller looks for; null looks for everything.
	 */
	protected Set<String> filter;

	public DiscoverTask(Context context, int timeout, String name, Set<String> filter) {
		super(name);
		this.context = context;
		this.timeout = timeout;
		this.filter = filter;
	}

	/**
	 * Asks the discovery to stop; subclasses that wait on sockets or flags also release those.
	 */
	public void destroy() {
		interrupt();
	}

}
