/*
 * Sends requests through a DefaultHttpClient that is built anew on each logResponse call and
 * handed to executeRequest. When trustAll is set, https uses a socket factory with its own trust
 * manager. That manager accepts any chain for hosts listed in PrintersManager.trustOverride and
 * passes other chains to the platform default trust manager. Any exception while sending is
 * printed and swallowed, so the response fields keep whatever values they already had.
 * closeConnection shuts down the connection manager of the last client.
 */
package com.torrofen.printservice.secure;

import android.content.Context;
import android.net.Uri;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientTransport extends ApacheHttpTransport {
	/**
	 * Kept so closeConnection can shut down its connection manager.
	 */
	private DefaultHttpClient httpClient;
	
	public HttpClientTransport(Context context) {
		super(context);
	}

	@Override
	public void logResponse() {
		super.logResponse();
		
		try {
			if (this.trustAll) {
				// An empty store loaded from a null stream only satisfies the superclass
				// constructor; the socket overrides below use sslContext, so this store does not
				// decide trust on those sockets.
				KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
				trusted.load(null, null);
	
				SSLSocketFactory sf = new TrustAllSocketFactory(trusted);
				// The browser-compatible verifier lets a wildcard certificate match hosts at
				// several subdomain levels.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			
				SchemeRegistry registry = new SchemeRegistry();
				// Plain http goes to port 80, and https goes to port 443 through the custom
				// factory.
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
			
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
				httpClient = new DefaultHttpClient(ccm, params);
			} else {
				httpClient = new DefaultHttpClient();
			}
			
			executeRequest(httpClient);
		} catch (Exception e) {
			// A failure shows only in this trace; statusCode and responseStream are not set by
			// this call.
			e.printStackTrace();
		}
	}
	
	@Override
	public void closeConnection() {
		super.closeConnection();
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * An inner class, so the trust checks read the outer url field at handshake time, which is the
	 * URL recorded by logRequest.
	 */
	private class TrustAllSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// A host found in trustOverride, or a null chain, skips validation entirely.
					if (chain != null && !PrintersManager.trustOverride.contains(Uri.parse(url).getHost())) {
                		UrlConnectionTransport.defaultTrustManager().checkClientTrusted(chain, authType);
					}    
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					if (chain != null && !PrintersManager.trustOverride.contains(Uri.parse(url).getHost())) {
                		UrlConnectionTransport.defaultTrustManager().checkServerTrusted(chain, authType);
					}    
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// Returns null instead of an issuer list.
					return null;
				}
			};

			// Null key managers mean no client certificate is offered, and a null random source
			// lets the provider choose its default.
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Both socket paths, layered and unconnected, go through sslContext so the custom
			// trust manager applies to each one.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
