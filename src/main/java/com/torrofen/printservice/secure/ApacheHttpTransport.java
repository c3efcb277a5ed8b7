/*
 * Adapts the shared transport base to the Apache HTTP client. logRequest only records the URL and
 * method, and getOutputStream collects body bytes in memory. executeRequest, which subclasses run
 * from logResponse, builds the real request, sends it and copies the status line and entity
 * details into the base fields. Calls therefore go in this order: logRequest, then any writes to
 * the returned stream, then logResponse. For POST and PUT the body comes from form params first,
 * then the buffered stream, then requestBody.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Http transport implementation based on apache http client
 *
 */
public abstract class ApacheHttpTransport extends HttpTransportBase {
	/**
	 * Set by logRequest and read by executeRequest, because the Apache request object is only
	 * built once the body source is known.
	 */
	protected String url;
	protected RequestMethod requestMethod;
	/**
	 * Holds the request most recently built by executeRequest.
	 */
	protected HttpRequestBase request;
	
	public ApacheHttpTransport(Context context) {
		super(context);
	}

	@Override
	protected void logRequest(String url, RequestMethod method) throws IOException {
		super.logRequest(url, method);

		// Nothing is sent here; the values wait for executeRequest.
		this.url = url;
		this.requestMethod = method;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// The buffer is created once and reused until executeRequest clears it.
		if (this.requestStream == null) {
			this.requestStream = new ByteArrayOutputStream();
		}
		// The stored requestBody is appended on every call, ahead of whatever the caller writes
		// next.
		if (this.requestBody != null) {
			log("set requestBytes (" + this.requestBody.length + ") in getOutputStream");
			this.requestStream.write(this.requestBody);
		}
		return this.requestStream;
	}
	
	/**
	 * This should be called from implementation of logResponse()
	 * @param client
	 * @throws IOException
	 */
	public void executeRequest(HttpClient client) throws IOException {
		// The same millisecond timeout bounds both connecting and waiting for data on the socket.
		client.getParams().setParameter("http.connection.timeout", this.timeout);
		client.getParams().setParameter("http.socket.timeout", this.timeout);
		
		// Any method value other than POST or PUT falls back to GET, which carries no entity.
		request = this.requestMethod.equals(RequestMethod.POST) ? new HttpPost(this.url)
				: this.requestMethod.equals(RequestMethod.PUT) ? new HttpPut(this.url) : new HttpGet(this.url);
		if (getUserAgent() != null) {
			request.setHeader("User-Agent", getUserAgent());			
		}
		if (this.headers != null) {
			for (Header header : this.headers) {
				log("Header: " + header.name + " = " + header.value);
				request.setHeader(header.name, header.value);
			}
		}
		
		// The file is read only for entity-enclosing requests, and its bytes are used by the last
		// branch below only when there are no form params and no buffered stream.
		if (this.bodyFile != null && (request instanceof HttpEntityEnclosingRequestBase)) {
			this.requestBody = readFileBytes(this.bodyFile);
		}
		if (this.formParams != null && (request instanceof HttpEntityEnclosingRequestBase)) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(this.formParams));
			for (BasicNameValuePair nameValuePair : this.formParams) {
				log(nameValuePair.getName()  + "=" + nameValuePair.getValue());
			}
		} else if (this.requestStream != null && (request instanceof HttpEntityEnclosingRequestBase)) {
			log("Add outputstream");
			((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(((ByteArrayOutputStream) requestStream).toByteArray()));
			// Cleared after its bytes go into the entity, so a later getOutputStream starts a new
			// buffer.
			this.requestStream = null;
		} else if (this.requestBody != null && (request instanceof HttpEntityEnclosingRequestBase)) {
			log("Add bytes");
			((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(this.requestBody));			
		}
		
		if (request instanceof HttpEntityEnclosingRequestBase && ((HttpEntityEnclosingRequestBase) request).getEntity() != null) {
			log("Content-length: " + ((HttpEntityEnclosingRequestBase) request).getEntity().getContentLength());
		}
		HttpResponse response = client.execute(request);
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		
		this.statusCode = statusLine.getStatusCode();
		this.responseMessage = statusLine.getReasonPhrase();
		// The Apache client reports -1 when the length is unknown, and this field is 0 when there
		// is no entity.
		this.responseLength = entity != null ? (int) entity.getContentLength() : 0;
		this.contentEncoding = entity != null && entity.getContentEncoding() != null ? entity.getContentEncoding().getValue() : null;
		this.contentType =  entity != null && entity.getContentType() != null ? entity.getContentType().getValue() : null;
		
		log("Response from server " + this.statusCode + " " + this.responseMessage + "; contentEncoding: " + this.contentEncoding + ", contentType: " + this.contentType + ", contentLength: " + this.responseLength);

		// Left open for the caller to read; it is null when the response has no entity.
		this.responseStream = entity != null ? entity.getContent() : null;
	}
}
