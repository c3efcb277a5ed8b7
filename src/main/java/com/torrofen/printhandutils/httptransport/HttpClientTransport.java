/*
 * Base for transports that run requests through an Apache HttpClient. logRequest only records the
 * URL and method. execute, called later by a subclass with a configured client, builds a GET or
 * POST and applies the timeout, user agent, headers and body. It then sends the request and copies
 * the status, entity metadata and content stream into the inherited response fields that the
 * getters and readBody use.
 */
package com.torrofen.printhandutils.httptransport;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public abstract class HttpClientTransport extends HttpTransportBase {
	
	/**
	 * Set by logRequest, and execute needs it non-null, so get or post must come before execute.
	 */
	protected RequestMethod requestMethod;
	protected String requestUrl;
	protected HttpRequestBase request;

    public HttpClientTransport(Context context) {
        super(context);
    }
    
    @Override
	protected void logRequest(String url, RequestMethod method) throws IOException {
    	super.logRequest(url, method);
    	requestUrl = url;
    	requestMethod = method;
    }
    

    /**
     * Methods other than POST, including PUT and DELETE, are sent as GET.
     */
    public void execute(HttpClient httpClient) throws IOException {
    	
    	// The same timeout in milliseconds, 30000 by default, bounds both connecting and waiting
    	// for data.
    	httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
			    
		if (requestMethod.equals(RequestMethod.POST)) {
			request = new HttpPost(requestUrl);
		} else {
			request = new HttpGet(requestUrl);
		}
		
		if (getUserAgent() != null) {
	    	request.setHeader("User-Agent", getUserAgent());
	    }
		
		if (headers != null) {
            for (Header h : headers) {
            	log("Header: " + h.name + " = " + h.value);
            	request.setHeader(h.name, h.value);
            }
        }
				
		/* REQUEST BODY PREPARE BEGIN */
		if (requestFile != null && request instanceof HttpPost) {
        	requestBody = HttpTransportBase.readFileBytes(requestFile);
        }
		
        // Body sources are tried in the order form parameters, output stream, bytes, and only the
        // first one present is used. The output stream is cast to ByteArrayOutputStream.
        if (formParams != null && request instanceof HttpPost) {
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(formParams));      
            for (BasicNameValuePair b: formParams) {
            	log(b.getName() + "=" + b.getValue());
            }            
        } else if (outputStream != null && request instanceof HttpPost) {
            log("Add outputstream");
            ((HttpPost) request).setEntity(new ByteArrayEntity(((ByteArrayOutputStream) outputStream).toByteArray()));
        } else if (requestBody != null && request instanceof HttpPost) {
        	log("Add bytes");
            ((HttpPost) request).setEntity(new ByteArrayEntity(requestBody));
        }
        
        if (request instanceof HttpPost && ((HttpPost) request).getEntity() != null) {
        	log("Content-length: " + ((HttpPost) request).getEntity().getContentLength());
        }
		/* REQUEST BODY PREPARE END */
		
        HttpResponse httpResp = httpClient.execute(request);
		StatusLine status = httpResp.getStatusLine();
		HttpEntity entity = httpResp.getEntity();		
		
		responseCode = status.getStatusCode();
		reasonPhrase = status.getReasonPhrase();
	    // The length is narrowed to int and is negative when the server gives no length; with no
	    // entity it stays 0.
	    contentLength = entity != null ? (int) entity.getContentLength() : 0;
	    contentEncoding = entity != null && entity.getContentEncoding() != null ? entity.getContentEncoding().getValue(): null;
	    contentType = entity != null && entity.getContentType() != null ? entity.getContentType().getValue(): null;
	    
	    log("Response from server " + responseCode + " " + reasonPhrase + "; contentEncoding: " + contentEncoding + ", contentType: " + contentType +", contentLength: " + contentLength);
            
	    // The stream is left open for the caller, e.g. readBody, and is not consumed here.
	    responseStream = entity != null ? entity.getContent() : null;        
	    
    }
}
