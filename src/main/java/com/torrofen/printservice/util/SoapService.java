/*
 * Sends one SOAP envelope per call as an HTTP POST and returns the result element of the reply.
 * call serializes the request document, opens the connection and, in one case, swaps in trustAll's
 * accept-everything TLS settings. It then writes the body and parses the response, whatever its
 * status, looking for the operation's result element. Response only carries that element back to
 * the caller.
 */
package com.torrofen.printservice.util;

import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.PrintersManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls operations of the business printing SOAP service at one URL. Over HTTPS, an insecure
 * service's certificate goes unchecked once the user chose to trust its host
 * (PrintersManager.trustOverride); before that the platform checks it.
 */
public class SoapService {

	private static final String NAMESPACE = "http://www.printeranywhere.com/";

	private final String url;
	private final String userAgent;
	private final boolean insecure;

	public SoapService(String url, String userAgent, boolean insecure) {
		this.url = url;
		this.userAgent = userAgent;
		this.insecure = insecure;
	}

	/**
	 * Posts the request's envelope and reads the answer: the element of the operation's result
	 * (OperationResponse/OperationResult).
	 */
	public Response call(SoapRequestBuilder request) throws Exception {
		// Serialized up front because fixed-length streaming mode needs the byte count before
		// anything is sent.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request.document), new StreamResult(body));

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// All three must hold: the service is flagged insecure, the URL is HTTPS, and its host is
		// in the user's trust list.
		if (insecure && connection instanceof HttpsURLConnection && PrintersManager.trustOverride.contains(connection.getURL().getHost())) {
			trustAll((HttpsURLConnection) connection);
		}
		// Sixty seconds each for connecting and for reading.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + request.serviceName + "\"");
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setFixedLengthStreamingMode(body.size());
		try {
			OutputStream output = connection.getOutputStream();
			body.writeTo(output);
			output.close();
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, since a SOAP fault can
			// still carry a body; getErrorStream gives null when there is none.
			InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (input == null) {
				throw new Exception("HTTP error " + status);
			}
			Document document = XmlHelper.parse(input);
			input.close();
			SoapRequestBuilder answer = new SoapRequestBuilder(request.serviceName + "Response", request.serviceName + "Result", null, document);
			// A reply without the result element is reported as an HTTP error with its status,
			// even when that status is 200.
			if (answer.getPayloadElement() == null) {
				throw new Exception("HTTP error " + status);
			}
			return new Response(answer.getPayloadElement());
		} finally {
			// Runs on every path, parse failures included, so the connection is released.
			connection.disconnect();
		}
	}

	/**
	 * Changes trust checks on this one connection only: the trust manager accepts every
	 * certificate chain and the hostname verifier every name, while other connections keep the
	 * platform defaults.
	 */
	private static void trustAll(HttpsURLConnection connection) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	/**
	 * The answer of one call.
	 */
	public static class Response {

		private final Element result;

		Response(Element result) {
			this.result = result;
		}

		/**
		 * The operation's result element; its "success" attribute tells whether the call worked.
		 */
		public Element getResultElement() {
			return result;
		}
	}

}
