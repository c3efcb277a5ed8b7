package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.HttpJobTransport;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.secure.HttpTransportBase;

/**
 * Business printers: the pages go to the business print service, one JPEG request each, with
 * the user's token.
 */
public class DriverBusiness extends HttpPageDriver {

	public DriverBusiness(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

	@Override
	protected HttpTransportBase openPage(String job, int pos, int count, int length) throws Exception {
		return ((HttpJobTransport) transport).sendPage(job, pos, count, transport.getUri(), length);
	}

}
