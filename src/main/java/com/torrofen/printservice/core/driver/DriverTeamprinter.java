package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.secure.HttpTransportBase;

/**
 * Teamprinter profiles: the pages go to the profile's job address, "<api>/printer/<id>/job",
 * one JPEG request each.
 */
public class DriverTeamprinter extends HttpPageDriver {

	public DriverTeamprinter(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

	@Override
	protected HttpTransportBase openPage(String job, int pos, int count, int length) throws Exception {
		// The transport is named after the profile id and its uri is the printers' base address.
		return ((HttpTransport) transport).startPage(job, pos, count, transport.getUri() + transport.getName() + "/job", length);
	}

}
