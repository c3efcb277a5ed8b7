/*
 * Sends a job over IPP. connect builds an IPP client and a print-job request carrying charset,
 * language, printer URI and job name. openStream opens that request and returns its body stream
 * for the document data. With reConnect set, openStream instead sends a status request and reads
 * its reply at once through checkError. checkError and disconnect share client, which disconnect
 * clears.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.ipp.IppAttribute;
import com.torrofen.printservice.ipp.IppClient;
import com.torrofen.printservice.ipp.IppMessage;

import java.io.OutputStream;

public class IppTransport extends TransportBase {
	private IppClient client = null;
	private IppMessage request = null;
	
	private String user;
	private String password;
	private String path;

	public IppTransport(String name, String uri, String path) {
		super(name, uri);
		this.path = path;
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		if (reConnect) {
			prepareStatusRequest();
		} else {
			connect();
		}
		os = client.openRequest(request);
		if (reConnect) {
			checkError();
		}
		return os;
	}
	
	/**
	 * Only connect passes credentials to the client, so they must be set before an openStream call
	 * without reConnect.
	 */
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}
	
	@Override
	public void connect() throws Exception {
		client = new IppClient(uri, path);
		request = new IppMessage(IppMessage.OPERATION_PRINT_JOB);
		
		request.attributes.add(new IppAttribute((byte) 0x47, "attributes-charset", "utf-8"));
		request.attributes.add(new IppAttribute((byte) 0x48, "attributes-natural-language", "en-us"));
		request.attributes.add(new IppAttribute((byte) 0x45, "printer-uri", client.getPrinterUri()));
		request.attributes.add(new IppAttribute((byte) 0x42, "job-name", "Printed from Android Phone"));
		
		if (user != null && password != null) {
			client.setCredentials(user, password);
		}
	}
	
	@Override
	public void disconnect() throws Exception {
		if (os != null) os.close();
		if (client != null) {
			client.close();
			client = null;
		}
	}
	
	private void prepareStatusRequest() throws Exception {
		client = new IppClient(uri, path);
		request = new IppMessage(IppMessage.OPERATION_STATUS);

		request.attributes.add(new IppAttribute((byte) 0x47, "attributes-charset", "utf-8"));
		request.attributes.add(new IppAttribute((byte) 0x48, "attributes-natural-language", "en-us"));
		request.attributes.add(new IppAttribute((byte) 0x45, "printer-uri", client.getPrinterUri()));
	}

	@Override
	public String checkError() throws Exception {
		// With no client, for example after disconnect, no response is read and no error is
		// reported.
		if (client != null) {
			IppMessage response = client.readResponse();
			// IPP status codes from 0x0400 up are client or server errors
			if (response.statusCode >= 0x0400) {
				return "Error: Can't print. IPP error " + response.statusCode;
			}
		}
		return null;
	}
	
	/**
	 * Both delegate to client, which is null before the first openStream and after disconnect.
	 */
	public boolean isReady() {
		return client.isReady();
	}
	
	public void setBlocking(boolean blocking) {
		client.setBlocking(blocking);
	}
	
}
