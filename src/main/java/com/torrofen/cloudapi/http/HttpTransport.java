/*
 * Declares one HTTP exchange: opening a URL, attaching headers, form fields, a body or text and a
 * timeout, executing, and reading the status, message, content type, length and body stream before
 * closing.
 */
package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public interface HttpTransport {

	void open(String url) throws IOException;
	
	void setFormField(String name, String value);
	
	void setTimeout(int connectionTimeout);
	
	void writeBody(byte[] body);
	
	void writeText(String text) throws IOException;
	
	int getStatusCode();
	
	String getResponseMessage();
	
	String getContentType();
	
	int getContentLength();
	
	InputStream getInputStream();
	
	void execute() throws InterruptedIOException;
	
	void addHeader(String name, String value);
	
	void close();
	
}
