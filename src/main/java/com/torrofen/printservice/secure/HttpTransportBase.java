/*
 * Abstract base for HTTP transports that holds request settings, form parameters and headers, plus
 * the response state a subclass fills in. Callers obtain a concrete transport from
 * createTransport. The choice depends on SecureWrapper's mode and then on the platform API level.
 * Response and error bodies are read lazily from their streams and cached as text, and reset
 * clears per-request state so an instance can be reused.
 */
package com.torrofen.printservice.secure;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class HttpTransportBase {
	
	public enum RequestMethod {POST, GET, PUT, DELETE};
	
	/////////////////////////////////////////////////
	// MISC
	/////////////////////////////////////////////////
	protected static int instanceCount = 0;
	
	/////////////////////////////////////////////////
	// SETTINGS
	/////////////////////////////////////////////////
	private final boolean keepAlive = false;
	/**
	 * Taken from the counter at construction, so the first transport gets 1 and the second gets 2.
	 */
	private int instanceId = 0;
	
	/////////////////////////////////////////////////
	// REQUEST STUFF
	/////////////////////////////////////////////////
	protected ArrayList<Header> headers;
	/**
	 * Created on first addFormParam. It stays null if no parameter is ever added.
	 */
	protected ArrayList<BasicNameValuePair> formParams;
	protected boolean trustAll = false;
	protected Context context;
	/**
	 * Defaults to 30000 until setTimeout replaces it.
	 */
	protected int timeout = 30 * 1000;
	/**
	 * These Boolean settings stay null until their setter is called, which keeps "not set" apart
	 * from false.
	 */
	protected Boolean doInput = null;
	protected Boolean doOutput = null;
	protected Boolean useGzip = null;
	protected String userAgent = null;
	protected int retryCount = 0;
	protected Boolean instanceFollowRedirects = null;
	/**
	 * Set by setContentLength and cleared by reset.
	 */
	protected Integer fixedLengthStreamingLength = null;
	protected byte[] requestBody = null;
	protected File bodyFile = null;
	
	/////////////////////////////////////////////////
	// RESPONSE STUFF
	/////////////////////////////////////////////////
	protected int statusCode = 0;
	protected String responseText = null;
	protected String errorText = null;
	protected String responseMessage = null;
	protected String contentType;
	protected String contentEncoding;
	protected int responseLength = 0;
	protected InputStream responseStream = null;
	protected InputStream errorStream = null;
	protected OutputStream requestStream = null;
	
	public HttpTransportBase(Context context) {
		this.context = context;
		instanceCount ++;
		instanceId = instanceCount;
	}
	
	public final int getStatusCode() {
		return statusCode;
	}
	
	public final String getResponseMessage() {
		return responseMessage;
	}
	
	public final int getResponseLength() {
		return responseLength;
	}
	
	public final InputStream getResponseStream() {
		return responseStream;
	}
	
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public final void setDoInput(boolean v) {
		this.doInput = v;
	}
	
	public final void setDoOutput(boolean v) {
		this.doOutput = v;
	}
	
	public final void setUseGzip(Boolean v) {
		this.useGzip = v;
	}
	
	public final void setUserAgent(String v) {
		this.userAgent = v;
	}
	
	public final void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}
	
	/**
	 * No method here sets trustAll back to false, and reset leaves it as it is.
	 */
	public final void setTrustAll() {
		this.trustAll = true;
	}
	
	public void setInstanceFollowRedirects(Boolean b) {
		this.instanceFollowRedirects = b;
	}
	
	public void setContentLength(int i) {
		this.fixedLengthStreamingLength = i;
	}
	
	/**
	 * The response's content type (its MIME type, with any parameters): what the callers read.
	 */
	public final String getContentType() {
		return contentType;
	}
	
	public final void setBodyFile(File f) {
		this.bodyFile = f;
	}
	
	public final void setRequestBody(byte[] b) {
		this.requestBody = b;
	}
	
	public final void setRequestBodyText(String s) throws UnsupportedEncodingException {
		this.requestBody = s.getBytes("UTF-8");
	}
	
	/**
	 * An explicit userAgent wins. Otherwise the value is built from the package name and version
	 * name, e.g. package "a.b" at version "2.1" gives "Android_PrintService_a.b_2.1". Without a
	 * context the result is null.
	 */
	public final String getUserAgent() {
		String ua = 	null;
		
		if (this.userAgent != null) {
			ua = this.userAgent;
		} else {
			if (context != null) {
				ua = "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getAppVersion();
			}
		}
		
		return ua;
	}
	
	/**
	 * Returns "" if the package lookup throws and null if there is no context. In the first case
	 * getUserAgent ends in a bare "_".
	 */
	protected final String getAppVersion() {
		String version = "";
		if (context != null) {
			try
	        {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
		} else {
			version = null;
		}
        
		return version;
	}
	
	/**
	 * Header equality compares names only. After addHeader("Accept", "a"), a later
	 * addHeader("Accept", "b") is ignored and the first value is kept.
	 */
	public final void addHeader(String name, String value){
		if(headers == null){
			headers = new ArrayList<Header>();
		}
		Header header = new Header(name, value);
		if(!headers.contains(header)){
			headers.add(header);
		}
	}
	
	public final void addFormParam(String name, String value){
		if(formParams == null){
			formParams = new ArrayList<BasicNameValuePair>();
		}
		formParams.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * The body is empty, so the messages from logRequest, logResponse and closeConnection produce
	 * no output here.
	 */
	protected final void log(String s) {
	}
	
	protected void logRequest(String url, RequestMethod requestMethod) throws IOException {
		log(getClass().getSimpleName() + " "
								+ requestMethod.toString() + ": "
								+ url);
	}
	
	public void logResponse() {
		log("get response");
	}
	
	public void closeConnection() {
		reset();
		log("connection has been closed");
	}
	
	/**
	 * Clears only per-request and response fields. Headers, form params, timeout, the Boolean
	 * settings, user agent, retry count and trustAll survive.
	 */
	public void reset() {
		requestBody = null;
		bodyFile = null;
		statusCode = 0;
		responseLength = 0;
		responseMessage = null;
		responseStream = null;
		contentType = null;
		contentEncoding = null;
		responseText = null;
		fixedLengthStreamingLength = null;
		instanceFollowRedirects = null;
	}
	
	/**
	 * Reads the stream once, closes it and caches the text. readLine strips line endings, so
	 * "a\nb" becomes "ab". On an IOException the text read so far is cached and returned.
	 */
	public final String getResponseText() {
		if (responseText != null) {
			return responseText;
		}
		if (responseStream == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(responseStream));
		    String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		responseText = sb.toString();
		
		return responseText;
	}
	
	/**
	 * Works the same way as getResponseText, but over errorStream and errorText.
	 */
	public final String getErrorText() {
		if (errorText != null) {
			return errorText;
		}
		if (errorStream == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(errorStream));
		    String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		errorText = sb.toString();
		
		return errorText;
	}
	
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
	
	/**
	 * These methods only pass the URL and method to logRequest. They are final, so subclasses
	 * cannot change them.
	 */
	public final void get(String url) throws IOException {
		logRequest(url, RequestMethod.GET);
	}
	
	public final void post(String url) throws IOException {
		logRequest(url, RequestMethod.POST);
	}
	
	public final void put(String url) throws IOException {
		logRequest(url, RequestMethod.PUT);
	}
	
	/**
	 * Status 0, the value before any response and after reset, also counts as success.
	 */
	public boolean isSuccess() {
		return (statusCode == 200) || (statusCode == 0);
	}
	
	public boolean isNotFound() {
		return (statusCode == 404);
	}
	
	/**
	 * Reads the whole file into memory. The int cast is checked, so a length that does not fit in
	 * an int raises an IOException instead of truncating.
	 */
	public static byte[] readFileBytes(File f) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			long longLength = raf.length();
			int length = (int) longLength;
			if (length != longLength)
			throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
				raf.readFully(data);
			return data;
		} finally {
			raf.close();
		}
	}
	
	static class Header {
		public String name;
		public String value;
		
		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Hashes the name only, which keeps it consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Header other = (Header) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
	}
	
	/**
	 * In the secured mode, loads HttpTransportGD by name through its (Context) constructor and
	 * returns null if any reflective step fails. Otherwise API levels above 10 get
	 * UrlConnectionTransport and lower ones get HttpClientTransport.
	 */
	public static final HttpTransportBase createTransport(Context context) {
		if (SecureWrapper.isGoodDynamicsActive()) {
			try {
				Class<? extends HttpTransportBase> clazz = (Class<? extends HttpTransportBase>)
						Class.forName("com.torrofen.printservice.secure.HttpTransportGD");
				Constructor<? extends HttpTransportBase> ctor = clazz.getConstructor(Context.class);
				return ctor.newInstance(context);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			if (Build.VERSION.SDK_INT > 10) {
				return new UrlConnectionTransport(context);
			} else {
				return new HttpClientTransport(context);
			}
		}
	}
	
}
