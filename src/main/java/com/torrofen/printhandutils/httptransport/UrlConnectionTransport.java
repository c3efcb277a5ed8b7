/*
 * Performs requests with HttpURLConnection. logRequest opens the connection once and applies TLS
 * settings, timeouts, options, headers, method and user agent. It then writes any form or byte
 * body and connects. logResponse reads the status, headers and streams into the inherited fields.
 * close disconnects and drops the connection so the next logRequest opens a fresh one, and the
 * inherited reset clears the rest.
 */
package com.torrofen.printhandutils.httptransport;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;

public class UrlConnectionTransport extends HttpTransportBase {
	
    /**
     * Kept across logRequest calls until close, so a second get or post without close reuses this
     * connection and ignores the new URL.
     */
    private HttpURLConnection connection = null;

    public UrlConnectionTransport(Context context) {
        super(context);
    }


    @Override
    protected void logRequest(String url, RequestMethod method) throws IOException {
    	 
    	super.logRequest(url, method);
        if (connection == null) {
        	URL u = new URL(url);
        	connection = (HttpURLConnection) u.openConnection();
        } 
        // With trustAll set and an https URL, the connection gets a socket factory from a TLS
        // context whose trust manager throws only when a chain is given and SDK_INT is 2 or lower.
        // On later platform versions every chain is accepted. If building the context fails, the
        // error is printed and the connection keeps its default factory.
        if (trustAll && connection instanceof HttpsURLConnection) {
            TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {

                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                            if (chain != null && Build.VERSION.SDK_INT <= 2) {
                                throw new CertificateException("Not Trusted");
                            }
                        }

                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                            if (chain != null && Build.VERSION.SDK_INT <= 2) {
                                throw new CertificateException("Not Trusted");
                            }
                        }

                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            // Install the all-trusting trust manager
            SSLContext sc;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
                
        connection.setConnectTimeout(timeout);
    	connection.setReadTimeout(timeout);
    	
        if (doInput != null) {
        	log("doInput: " + doInput);
        	connection.setDoInput(doInput);    	
        }
        
        if (doOutput != null) {
        	log("doOutput: " + doOutput);
        	connection.setDoOutput(doOutput);
        }
        
        // Headers are appended with addRequestProperty, while the user agent below is set with
        // setRequestProperty, which replaces any earlier value.
        if (headers != null) {
            for (Header h : headers) {
            	log("Header: " + h.name + " = " + h.value);
                connection.addRequestProperty(h.name, h.value);
            }
        }        
        
        // Must come before the body is written or the connection opened, since HttpURLConnection
        // refuses a method change once connected.
        connection.setRequestMethod(method.name());
        if (getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", getUserAgent());
        }
        
        if (instanceFollowRedirects != null) {
        	log("instanceFollowRedirects: " + instanceFollowRedirects);
            connection.setInstanceFollowRedirects(instanceFollowRedirects);
        }  
        
        // Fixed-length streaming has to be set before the output stream is opened by the body
        // writes below.
        if (fixedLengthStreamingLength != null) {
        	log("fixedLengthStreamingMod: " + fixedLengthStreamingLength);
        	connection.setFixedLengthStreamingMode(fixedLengthStreamingLength);
        }
        
        // A file body is read into requestBody only for POST, but a requestBody already set is
        // written for any method.
        if (requestFile != null && method.equals(RequestMethod.POST)) {
        	requestBody = HttpTransportBase.readFileBytes(requestFile);
        }
        
        // Form parameters win over a byte body. doOutput must be true before getOutputStream can
        // be used.
        if (formParams != null && formParams.size() > 0) {        
            for (BasicNameValuePair b: formParams) {
            	log(b.getName() + "=" + b.getValue());
            } 
            connection.setDoOutput(true);
            writeForm();
        } else if (requestBody != null) {
        	log("Write request bytes " + requestBody.length);
            connection.setDoOutput(true);
            writeBytes(requestBody);
        }
                
        // Writing a body has already opened the connection, and connect() then has no further
        // effect; without a body it opens the connection here.
        connection.connect();  
    }
    
    /**
     * The output stream is left open; the request completes when logResponse asks for the
     * response.
     */
    protected void writeBytes(byte[] bytes) throws IOException {
        connection.getOutputStream().write(bytes);
    }

    /**
     * Builds form-encoded text: pairs joined by &, with names and values URL-encoded in UTF-8,
     * e.g. a=1 and b=x y give a=1&b=x+y. The joined result is plain ASCII, so the default charset
     * used for the bytes does not change it.
     */
    protected void writeForm() throws IOException {
        StringBuilder sb = new StringBuilder();
        if (formParams != null) {
            boolean first = true;
            for (BasicNameValuePair n: formParams) {
                if (!first) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(n.getName(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(n.getValue(), "UTF-8"));
                first = false;
            }
        }
        writeBytes(sb.toString().getBytes());
    }

    /**
     * getResponseCode waits for the reply. For an error status getInputStream throws, so it is
     * caught separately and the error stream is still read. Stack traces are printed only while
     * responseCode is 0, meaning no status was obtained.
     */
    @Override
	public void logResponse() {    	
    	super.logResponse();
        if (connection != null) {
            try {
                responseCode = connection.getResponseCode();
                reasonPhrase = connection.getResponseMessage();
                contentLength = connection.getContentLength();
                contentEncoding = connection.getContentEncoding();
                contentType = connection.getContentType();
                try {
                	responseStream = connection.getInputStream();
                } catch (Exception e) {
                	if (responseCode == 0) {
                		e.printStackTrace();
                	}
                }
                try {
                	errorStream = connection.getErrorStream();
                } catch (Exception e) {
                	if (responseCode == 0) {
                		e.printStackTrace();
                	}
                }                
            } catch (Exception e) {
            	if (responseCode == 0) {
            		e.printStackTrace();
            	}
            } finally {
            	log("Response from server " + responseCode + " " + reasonPhrase + "; contentEncoding: " + contentEncoding + "; contentType: " + contentType + ";  contentLength: " + contentLength);
            }
        }
    }

    /**
     * Disconnects and clears the connection before the base reset, so the next request opens a new
     * connection.
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        super.close();
    }
}
