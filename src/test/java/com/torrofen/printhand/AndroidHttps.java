/*
 * Installs, once per JVM, a URL handler factory that serves only https: with this handler. Each
 * connection this handler opens wraps a connection from the JDK's own handler. The wrapper holds
 * back a chunked streaming mode until output is enabled and forwards its other calls to the JDK
 * connection.
 */
package com.torrofen.printhand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the JVM's https: connections take a streaming mode as Android's do: for a request body
 * only. The JDK's connection, once given a streaming mode, writes a body even for a GET, and
 * fails when it may not (doOutput false); the Facebook SDK sets chunked mode on every request.
 * Everything else is the JDK's own connection. Installed once for the JVM, which allows one
 * handler factory.
 */
final class AndroidHttps extends URLStreamHandler {

	/**
	 * A URL whose handler is the JDK's, made before this one is installed.
	 */
	private final URL jdk;

	private AndroidHttps(URL jdk) {
		this.jdk = jdk;
	}

	/**
	 * URL.setURLStreamHandlerFactory may succeed only once per JVM and throws an Error after that.
	 * Catching the Error makes a repeated install a no-op, so whichever factory came first stays
	 * in place.
	 */
	static synchronized void install() throws IOException {
		// The jdk URL is made before the factory is set, so it keeps the JDK's own https handler.
		// URLs built against it later with the same protocol inherit that handler.
		final AndroidHttps handler = new AndroidHttps(new URL("https://localhost/"));
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// Returning null for other protocols leaves them to the JDK's defaults.
					return "https".equals(protocol) ? handler : null;
				}
			});
		} catch (Error alreadyInstalled) {
			// by an earlier test (of this class in another Robolectric sandbox)
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// The URL rebuilt against jdk has the same protocol, so it takes jdk's handler. Opening it
		// reaches the JDK connection instead of recursing into this handler.
		return new Connection(url, (HttpsURLConnection) new URL(jdk, url.toString()).openConnection());
	}

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		// This is the same as the overload above, with the proxy passed on to the JDK connection.
		return new Connection(url, (HttpsURLConnection) new URL(jdk, url.toString()).openConnection(proxy));
	}

	@Override
	protected int getDefaultPort() {
		// 443 is the https default, used when a URL names no port.
		return 443;
	}

	private static final class Connection extends HttpsURLConnection {

		/**
		 * This is the JDK connection that the forwarded calls go to.
		 */
		private final HttpsURLConnection real;
		/**
		 * The last requested chunk length, null until setChunkedStreamingMode is called. It is
		 * kept so that setDoOutput can apply it later.
		 */
		private Integer chunkLength;

		Connection(URL url, HttpsURLConnection real) {
			super(url);
			this.real = real;
		}

		@Override
		public void setChunkedStreamingMode(int length) {
			// The mode reaches real only if output is already on. Otherwise it waits in
			// chunkLength, so a request that never enables output is never given a streaming mode.
			chunkLength = length;
			if (real.getDoOutput()) {
				real.setChunkedStreamingMode(length);
			}
		}

		@Override
		public void setDoOutput(boolean output) {
			real.setDoOutput(output);
			// Output is set on real first, and then a held chunk length is applied. For example,
			// setChunkedStreamingMode(4096) followed by setDoOutput(true) streams in 4096-byte
			// chunks.
			if (output && chunkLength != null) {
				real.setChunkedStreamingMode(chunkLength);
			}
		}

		/**
		 * From here each member forwards unchanged to real, so headers, streams, timeouts and TLS
		 * details all come from the JDK connection.
		 */
		@Override public boolean getDoOutput() { return real.getDoOutput(); }
		@Override public void setDoInput(boolean input) { real.setDoInput(input); }
		@Override public boolean getDoInput() { return real.getDoInput(); }
		/**
		 * Fixed-length mode is passed through at once, unlike chunked mode.
		 */
		@Override public void setFixedLengthStreamingMode(int length) { real.setFixedLengthStreamingMode(length); }
		@Override public void setFixedLengthStreamingMode(long length) { real.setFixedLengthStreamingMode(length); }
		@Override public void connect() throws IOException { real.connect(); }
		@Override public void disconnect() { real.disconnect(); }
		@Override public boolean usingProxy() { return real.usingProxy(); }
		@Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
		@Override public String getRequestMethod() { return real.getRequestMethod(); }
		@Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
		@Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
		@Override public Map<String, List<String>> getRequestProperties() { return real.getRequestProperties(); }
		@Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
		@Override public int getConnectTimeout() { return real.getConnectTimeout(); }
		@Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
		@Override public int getReadTimeout() { return real.getReadTimeout(); }
		@Override public void setUseCaches(boolean useCaches) { real.setUseCaches(useCaches); }
		@Override public boolean getUseCaches() { return real.getUseCaches(); }
		@Override public void setIfModifiedSince(long since) { real.setIfModifiedSince(since); }
		@Override public long getIfModifiedSince() { return real.getIfModifiedSince(); }
		@Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
		@Override public boolean getInstanceFollowRedirects() { return real.getInstanceFollowRedirects(); }
		@Override public void setAllowUserInteraction(boolean allow) { real.setAllowUserInteraction(allow); }
		@Override public boolean getAllowUserInteraction() { return real.getAllowUserInteraction(); }
		@Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
		@Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
		@Override public InputStream getErrorStream() { return real.getErrorStream(); }
		@Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
		@Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
		@Override public String getHeaderField(String name) { return real.getHeaderField(name); }
		@Override public String getHeaderField(int n) { return real.getHeaderField(n); }
		@Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
		@Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
		@Override public long getHeaderFieldDate(String name, long fallback) { return real.getHeaderFieldDate(name, fallback); }
		@Override public java.security.Permission getPermission() throws IOException { return real.getPermission(); }
		@Override public void setSSLSocketFactory(SSLSocketFactory factory) { real.setSSLSocketFactory(factory); }
		@Override public SSLSocketFactory getSSLSocketFactory() { return real.getSSLSocketFactory(); }
		@Override public void setHostnameVerifier(HostnameVerifier verifier) { real.setHostnameVerifier(verifier); }
		@Override public HostnameVerifier getHostnameVerifier() { return real.getHostnameVerifier(); }
		@Override public String getCipherSuite() { return real.getCipherSuite(); }
		@Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
		@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return real.getServerCertificates(); }
		@Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return real.getPeerPrincipal(); }
		@Override public Principal getLocalPrincipal() { return real.getLocalPrincipal(); }
		@Override public String toString() { return real.toString(); }
	}
}
