package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * WS-Print Transport
 *
 */
public class WprtTransport extends TransportBase {

	/** HTTP transport */
	private HttpTransportBase httpTransport = null;

	/**
	 * Constructor
	 */
	public WprtTransport(String printerModel, String address) {
		super(printerModel, address);
	}

	/**
	 * With hasPJLstatus set, this only probes the printer with GetPrinterElements and returns the
	 * os field as it already is, without creating a print job.
	 */
	@Override
	public OutputStream openStream(boolean hasPJLstatus) throws Exception {
		if (hasPJLstatus) {
			checkPrinterElements();
		} else {
			connect();
			// This is the stream of the second request built in connect, whose body already holds
			// the SOAP part and the binary part's headers.
			os = httpTransport.getOutputStream();
		}
		return os;
	}

	@Override
	public void connect() throws Exception {
		// URIs with any other scheme are ignored here and no request is sent.
		if (uri.startsWith("wprt://")) {
			
			String httpAddress = "http" + uri.substring("wprt".length());
			
			// create job
			String request = 
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2005/05/devprof\" " +
					"xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " + 
					"xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">" + 
					"<soap:Header>" + 
					"<wsa:To>" + httpAddress + "</wsa:To>" + 
					"<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob</wsa:Action>" + 
					"<wsa:MessageID>urn:uuid:"+ UUID.randomUUID() +"</wsa:MessageID>" + 
					"<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>" + 
					"</wsa:ReplyTo>" + 
					"</soap:Header>" + 
					"<soap:Body><wprt:CreatePrintJobRequest>" + 
					"<wprt:PrintTicket>"+
					"<wprt:JobDescription>"+
					"<wprt:JobName>Example Job</wprt:JobName>"+
					"<wprt:JobOriginatingUserName>Alex</wprt:JobOriginatingUserName>"+
					"</wprt:JobDescription>"+
					"<wprt:JobProcessing>"+
					"</wprt:JobProcessing>"+
					"<wprt:DocumentProcessing>"+
					"</wprt:DocumentProcessing>"+
					"</wprt:PrintTicket>" + 
					"</wprt:CreatePrintJobRequest>" + 
					"</soap:Body>" + 
					"</soap:Envelope>";
					
			// postSoapRequest replaces httpTransport with a new transport and rethrows
			// IOException. The status check below catches HTTP error replies.
			this.postSoapRequest(httpAddress, request);
			
			if (!httpTransport.isSuccess()) {
				throw new IOException("HTTP error: " + httpTransport.getStatusCode() + " " + httpTransport.getResponseMessage());
			}

			// read and decode response
			StringBuffer sb = new StringBuffer();
			// Lines are joined without separators, which is enough for the tag search below.
			DataInputStream dis = new DataInputStream(httpTransport.getResponseStream());
			while (true) {
				String line = dis.readLine();
				if (line == null) {
					break;
				} else {
					sb.append(line);
				}
			}

			String response = sb.toString();
			// The job id is the text between the first '>' after ":JobId" and the next "</"; for
			// <wprt:JobId> 42 </wprt:JobId> that is " 42 ", trimmed to "42". Without the tag ind1
			// is -1 and jobId stays null.
			int ind1 = response.indexOf(":JobId");
			int ind2 = response.indexOf("</", ind1 + 1);
			String jobId = null;
			if (ind2 > ind1 && ind1 >= 0) {
				jobId = response.substring(response.indexOf(">", ind1) + 1, ind2).trim();
			}
			if (jobId == null) {
				throw new IOException("No job id in CreatePrintJob response");
			}

			// The job-creation connection is closed before a fresh transport is built for the
			// document request.
			if (httpTransport != null) {
	    		httpTransport.closeConnection();
	    	}
			
    		try {
				// send data
				String multipartBoundary = "__PRINTSERVICE__";
				httpTransport = null;
				httpTransport = HttpTransportBase.createTransport(null);
				httpTransport.setTimeout(PrintersManager.getConfig().getInt("timeout_wrpt"));
				httpTransport.setDoInput(true);
				httpTransport.setDoOutput(true);
				httpTransport.setUseGzip(false);
						
				// Declares an XOP multipart body whose root part has Content-ID
				// <OperationRequest>; the boundary must match the one written in the parts below
				// and in checkError.
				httpTransport.addHeader("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=" + multipartBoundary + "; start=\"<OperationRequest>\"; startinfo=\"application/soap+xml\"");
				httpTransport.addHeader("MIME-Version", "1.0");
				// Unlike postSoapRequest no request body is set; the parts are written through the
				// output stream after post.
				httpTransport.post(httpAddress);

				// fill part with XML document
				OutputStream os = httpTransport.getOutputStream();
				os.write(("--" + multipartBoundary + "\r\n").getBytes());
				os.write("Content-Type: application/xop+xml; type=application/soap+xml; charset=UTF-8\r\n".getBytes());
				os.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				os.write("Content-ID: <OperationRequest>\r\n".getBytes());
				os.write("\r\n".getBytes());
				
				// The envelope carries the job id from CreatePrintJob and refers to the print data
				// through cid:000001, which matches the Content-ID of the second part written
				// below.
				request =
						"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2005/05/devprof\" " +
						"xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " + 
						"xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\" " +
						"xmlns:xop=\"http://www.w3.org/2004/08/xop/include\">" + 
						"<soap:Header>" + 
						"<wsa:To>" + httpAddress + "</wsa:To>" + 
						"<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action>" + 
						"<wsa:MessageID>urn:uuid:"+ UUID.randomUUID() +"</wsa:MessageID>" + 
						"<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>" + 
						"</wsa:ReplyTo>" + 
						"</soap:Header>" + 
						"<soap:Body><wprt:SendDocumentRequest>" +
						"<wprt:JobId>" + jobId + "</wprt:JobId>"+
						"<wprt:DocumentDescription>"+
						"<wprt:DocumentId>1</wprt:DocumentId>"+
						"<wprt:Compression>None</wprt:Compression>"+
						"<wprt:Format>application/octet-stream</wprt:Format>"+
						"</wprt:DocumentDescription>"+
						"<wprt:DocumentProcessing>"+
						"</wprt:DocumentProcessing>"+
						"<wprt:LastDocument>true</wprt:LastDocument>" + 
						"<wprt:DocumentData><xop:Include href=\"cid:000001\"/></wprt:DocumentData>" +
						"</wprt:SendDocumentRequest></soap:Body></soap:Envelope>";

				httpTransport.getOutputStream().write(request.getBytes());
				os.write("\r\n".getBytes());
				
				// second part with binary
				os.write(("--" + multipartBoundary + "\r\n").getBytes());
				os.write("Content-Type: application/octet-stream\r\n".getBytes());
				os.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				os.write("Content-ID: <000001>\r\n".getBytes());
				os.write("\r\n".getBytes());
				// The stream is left open on the second part's body. The caller writes the print
				// data through os, and checkError appends the closing boundary.
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Closes the stream before the connection and drops httpTransport, so a later connect or probe
	 * starts from a new transport.
	 */
	@Override
	public void disconnect() throws Exception {
		// close requests
		if (os != null) {
			os.close();
		}
		// close HTTP connection
		if (httpTransport != null) {
			httpTransport.closeConnection();
			httpTransport = null;
		}
	}
	
	/**
	 * Must run once the print data is written and before disconnect; it returns null on success or
	 * a message carrying the status code.
	 */
	@Override
	public String checkError() throws Exception {
		String errorMessage = null;

		// finalize data stream
		os.write(("\r\n--" + "__PRINTSERVICE__" + "--\r\n").getBytes());
		os.flush();

		httpTransport.logResponse();
		
		// check HTTP result code
		int rc = httpTransport.getStatusCode();
		if (!httpTransport.isSuccess()) {
			errorMessage = "Error: Can't print. HTTP error " + rc;
		}

		return errorMessage;
	}

	/**
	 * Checks the printer metadata
	 *
	 * @throws Exception
	 */
	private void checkPrinterElements() throws Exception {

		// Asks only for the PrinterDescription element as a reachability check; the reply body is
		// not parsed.
		if (uri.startsWith("wprt://")) {
			String httpAddress = "http" + uri.substring("wprt".length());
			
			String request =
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">" +
					"<soap:Header>" +
					"<wsa:To>" + httpAddress + "</wsa:To>" +
					"<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements</wsa:Action>" +
					"<wsa:MessageID>urn:uuid:" + UUID.randomUUID()+ "</wsa:MessageID>" +
					"<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>" +
					"</wsa:ReplyTo>" +
					"</soap:Header>"+
					"<soap:Body><wprt:GetPrinterElementsRequest>" +
					"<wprt:RequestedElements>" +
					"<wprt:Name>wprt:PrinterDescription</wprt:Name>" +
					"</wprt:RequestedElements>" +
					"</wprt:GetPrinterElementsRequest>" +
					"</soap:Body>" +
					"</soap:Envelope>";

			postSoapRequest(httpAddress, request);
		} else {
			// A URI without the wprt scheme cannot be probed and fails with a generic message.
			throw new Exception("Error");
		}

		// Only a not-found status fails the probe; other error statuses are accepted here.
		if (httpTransport.isNotFound()) {
			throw new IOException("HTTP error: " + httpTransport.getStatusCode() + " " + httpTransport.getResponseMessage());
		}
	}
	
	/**
	 * Posts request
	 *
	 * @param address address
	 * @param request request
	 * @throws IOException
	 */
	private final void postSoapRequest(String address, String request) throws IOException {
		// Sends the whole envelope as a UTF-8 request body with Connection: close, so each SOAP
		// exchange uses its own connection; the response is logged here and its status is left to
		// the caller.
		try {
			httpTransport = HttpTransportBase.createTransport(null);
			httpTransport.setTimeout(PrintersManager.getConfig().getInt("timeout_wrpt"));
			httpTransport.setDoInput(true);
			httpTransport.setDoOutput(true);
			httpTransport.setUseGzip(false);		
			httpTransport.addHeader("Connection", "close");
			httpTransport.addHeader("Content-Type", "application/soap+xml");		
			httpTransport.setRequestBody(request.getBytes("UTF-8"));

			httpTransport.post(address);

			httpTransport.logResponse();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
