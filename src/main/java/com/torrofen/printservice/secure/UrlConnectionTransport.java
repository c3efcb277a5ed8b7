/*
 * Sends requests over HttpURLConnection and does most of the work in logRequest. That method opens
 * a connection to ServiceHosts.url(url), installs a trust manager when trustAll is set, applies
 * timeouts, flags, headers and method, writes any body, and connects. logResponse then reads the
 * status, headers and input stream, and closeConnection disconnects and drops the connection.
 * defaultTrustManager is package-visible and is also used by HttpClientTransport.
 */
package com.torrofen.printservice.secure;

import android.content.Context;
import android.net.Uri;

import com.torrofen.printhandutils.ServiceHosts;
import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;

public class UrlConnectionTransport extends HttpTransportBase {
	/**
	 * Reused across logRequest calls until closeConnection sets it back to null.
	 */
	private HttpURLConnection connection = null;
	
	public UrlConnectionTransport(Context context) {
		super(context);
	}

	/**
	 * Initialising with a null KeyStore loads the platform's system CAs; the first X509 manager
	 * found is returned. Security errors are rewrapped as CertificateException so that
	 * checkServerTrusted implementations can rethrow them.
	 */
	static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager");
	}

	@Override
	protected void logRequest(String url, RequestMethod method) throws IOException {
		super.logRequest(url, method);
		
		// An existing connection is kept, so on a repeated call the url argument is used only for
		// the trust lookup below.
		if (this.connection == null) {
			URL urlRequest = new URL(ServiceHosts.url(url));
			connection = (HttpURLConnection) urlRequest.openConnection();
		}

		if (trustAll) {
			if (connection instanceof HttpsURLConnection) {
				// Trust manager that accepts any chain once the user chose to trust the host
				// (PrintersManager.trustOverride), and checks it against the platform's trust store
				// before that
				final boolean trusted = PrintersManager.trustOverride.contains(Uri.parse(url).getHost());
				TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {    
					@Override
	                public java.security.cert.X509Certificate[] getAcceptedIssuers() {    
	                    // An empty array, not null, is returned here.
	                    return new X509Certificate[0];    
	                }    
	                @Override
	                public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
	                	if (certs != null && !trusted) {
	                		defaultTrustManager().checkClientTrusted(certs, authType);
	                	}
	                }    
	                @Override
	                public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
	                	if (certs != null && !trusted) {
	                		defaultTrustManager().checkServerTrusted(certs, authType);
	                	}    
	                }    
	            }};  
	    
	            // Install the custom trust manager
	            SSLContext sslContext;
				// If setup fails, the trace is printed and the default socket factory stays, so
				// normal platform validation applies.
				try {
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, trustAllCerts, new SecureRandom());    
	                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());   
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} 
			}
		}

		// The same millisecond timeout bounds both connect and read.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		
		// A null flag leaves the connection's own default in place.
		if (this.doInput != null) {
			log("doInput: " + this.doInput);
			connection.setDoInput(this.doInput);
		}
		if (this.doOutput != null) {
			log("doOutput: " + this.doOutput);
			connection.setDoOutput(this.doOutput);
		}
		
		if (this.headers != null) {
			for (Header header : this.headers) {
				log("Header: " + header.name + " = " + header.value);	
				// addRequestProperty keeps earlier values for the same name instead of replacing
				// them.
				connection.addRequestProperty(header.name, header.value);
			}
		}
		connection.setRequestMethod(method.name());
		
		if (getUserAgent() != null) {
			connection.setRequestProperty("User-Agent", getUserAgent());
		}
		
		if (this.instanceFollowRedirects != null) {
			log("instanceFollowRedirects: " + this.instanceFollowRedirects);
			connection.setInstanceFollowRedirects(this.instanceFollowRedirects);
		}
		
		// In fixed-length mode the connection expects exactly this many body bytes, so the body
		// written below must match.
		if (this.fixedLengthStreamingLength != null) {
			log("fixedLengthStreamingMod: " + this.fixedLengthStreamingLength);
			connection.setFixedLengthStreamingMode(this.fixedLengthStreamingLength.intValue());
		}
		
		// The file is read only for POST here, while the Apache transport also reads it for PUT.
		if (this.bodyFile != null && method.equals(RequestMethod.POST)) {
			this.requestBody = readFileBytes(this.bodyFile);		
		}
		
		// Form params take priority over requestBody; an empty list falls through to requestBody.
		if (this.formParams != null && this.formParams.size() > 0) {
			for (BasicNameValuePair nameValuePair : this.formParams) {
				log(nameValuePair.getName()  + "=" + nameValuePair.getValue());
			}
			connection.setDoOutput(true);  			
			writeFormBody();			
		} else if (this.requestBody != null) {			
			log("Write request bytes " + this.requestBody.length);
			connection.setDoOutput(true);  			
			writeBody(this.requestBody);
		}

		// Writing the body already connects implicitly, so in that case this call has no further
		// effect.
		connection.connect();
	}
	
	/**
	 * Closing the stream completes the request body, so callers must pass the whole body in one
	 * call.
	 */
	protected void writeBody(final byte[] body) throws IOException {
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Pairs are URL-encoded as UTF-8 and joined with '&'; for example, (a, "x y") and (b, "1&2")
	 * produce a=x+y&b=1%262. The encoded text is ASCII, so the platform charset used by getBytes
	 * gives the same bytes.
	 */
	protected void writeFormBody() throws IOException {
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder postData = new StringBuilder();    
		if (this.formParams != null) {
			boolean first = true;
			for (BasicNameValuePair nameValuePair : this.formParams) {
				if (!first) {
					postData.append('&');
				}
				postData.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"));
				postData.append('=');
				postData.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
				first = false;
			}
		}
		writeBody(postData.toString().getBytes());
	}
	
	@Override
	public void logResponse() {
		super.logResponse();
		
		if (this.connection != null) {
			try {
				// getResponseCode sends the request if needed; getInputStream throws for error
				// statuses such as 404 after statusCode has already been set.
				this.statusCode = connection.getResponseCode();
				this.responseMessage = connection.getResponseMessage();
				this.responseLength = connection.getContentLength();
				this.contentEncoding = connection.getContentEncoding();
				this.contentType =  connection.getContentType();
				this.responseStream = connection.getInputStream();
				
			} catch (Exception e) {
				// A trace is printed only when no status code was read at all, such as after a
				// connect failure or timeout.
				if (this.statusCode == 0) {
					e.printStackTrace();
				}
			} finally {
				log("Response from server " + this.statusCode + " " + this.responseMessage + "; contentEncoding: " + this.contentEncoding + "; contentType: " + this.contentType + ";  contentLength: " + this.responseLength);
			}
		}
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		// The connection must exist, so logRequest has to run first; when the method is not
		// already POST, the switch works only if the connection has not connected yet.
		if (!"POST".equalsIgnoreCase(this.connection.getRequestMethod())) {
			this.connection.setRequestMethod("POST");			
		}
		return this.connection.getOutputStream();
	}
	
	@Override
	public void closeConnection() {
		if (this.connection != null) {
			// Nulling the field makes the next logRequest open a fresh connection.
			this.connection.disconnect();
			this.connection = null;
		}
		super.closeConnection();
	}
}
