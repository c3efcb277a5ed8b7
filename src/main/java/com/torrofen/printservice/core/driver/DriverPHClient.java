package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.XmlHttpTransport;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.nio.charset.StandardCharsets;

/**
 * Printers shared by a desktop client: the job is announced to the client with an XML request,
 * then the pages follow, one JPEG request each.
 */
public class DriverPHClient extends HttpPageDriver {

	public DriverPHClient(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

	@Override
	protected void beginJob(String job, int pageCount) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><job id=\"" + job + "\" pages=\"" + pageCount + "\"/>";
		send(((XmlHttpTransport) transport).startNewJob(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected HttpTransportBase openPage(String job, int pos, int count, int length) throws Exception {
		return ((XmlHttpTransport) transport).sendPage(job, pos, count);
	}

}
