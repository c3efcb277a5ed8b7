/*
 * Holds the configuration, request body and response state shared by the HTTP transports, and
 * picks a concrete transport. Callers set options, call get or post (which route to logRequest),
 * then call logResponse, which in subclasses fills the response fields. readBody, getResponseCode
 * and the other getters then read those fields, and close or reset clears them for reuse. create
 * chooses a reflectively loaded secure transport, the URL connection transport or the Apache
 * client transport, based on the wrapper and the platform level.
 */
package com.torrofen.printhandutils.httptransport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
	
	/**
	 * Headers are compared and hashed by name only, so two headers with the same name but
	 * different values are equal.
	 */
	static class Header {
		public String name;
		public String value;
		
		public Header(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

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
	
	private final boolean secure = false;
	private int instanceId = instanceCount;
	protected static int instanceCount = 0;
	
	public enum RequestMethod {POST, GET, PUT, DELETE}
		
	protected boolean trustAll = false;
	/**
	 * Milliseconds, applied to both connect and read by each transport.
	 */
	protected int timeout = 30000;
	/* OPTIONS */
	protected Boolean doInput = null;
	/**
	 * A null option leaves the connection's own default; only non-null values are applied.
	 */
	protected Boolean doOutput = null;
	protected Boolean useCaches = null;	
	protected String userAgent = null;
	protected int retryCount = 0;
	/**
	 * Created lazily by addHeader; null means no extra headers.
	 */
	protected ArrayList<Header> headers;
	protected Boolean instanceFollowRedirects = null;
	protected Integer fixedLengthStreamingLength = null;
	protected ArrayList<BasicNameValuePair> formParams;
	
	/* REQUEST */
	protected byte[] requestBody = null;	
    /**
     * Read into requestBody only when a POST is sent, replacing any string body.
     */
    protected File requestFile = null; 
	
	/* RESPONSE */
	protected int responseCode = 0;
	/**
	 * Cache filled by readBody and cleared by reset.
	 */
	protected String responseBody = null;
	protected String lastError = null;
    protected String reasonPhrase = null;
    protected int contentLength = 0;
	
    /**
     * Left open for the caller; only UrlConnectionTransport also fills errorStream.
     */
    protected InputStream responseStream = null;
    protected InputStream errorStream = null;    
    protected OutputStream outputStream = null;
	/* END */
    
	protected Context context;
	protected String contentEncoding;
	protected String contentType;
	
	public HttpTransportBase(Context context) {
		this.context = context;
		instanceCount++;
		instanceId = instanceCount;
	}
	
	public final int getResponseCode() {
		return responseCode;
	}
	
	public final String getResponseMessage() {
		return reasonPhrase;
	}
	
	public final int getContentLength() {
		return contentLength;
	}
	
	public final InputStream getInputStream() {
		return responseStream;
	}
	
	public final void setTimeout(int t) {
		timeout = t;
	}
	
	public final void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}
	
	public final void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}
	
	public final void setUserAgent(String ua) {
		userAgent = ua;
	}
	
	/**
	 * Stores the string as UTF-8 bytes.
	 */
	public final void setRequestBody(String s) throws UnsupportedEncodingException {
		requestBody = s.getBytes("UTF-8");
	}

	/**
	 * The file's bytes are sent as the body of a POST.
	 */
	public final void setBody(File f) {
		requestFile = f;
	}
	
	protected void logRequest(String url, RequestMethod method) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());				
		sb.append(" ");
		sb.append(method.toString());		
		sb.append(": ");
		sb.append(url);
		
		log(sb.toString());
	}
	
	protected final void log(String message) {
	}
		
	/**
	 * An explicit value wins. Otherwise a name is built from the package name and version name,
	 * e.g. package p and version 2.1 give Android_PrintService_p_2.1. Null is returned only when
	 * there is no context.
	 */
	public final String getUserAgent() {
		if (userAgent != null) {
			return userAgent;
		}
		if (context == null) {
			return null;
		}
		return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getVersionName();
	}
	
    protected final String getVersionName() {
        if (context == null) {
            return null;
        }
        // Stays empty if the package lookup fails, so the agent then ends in an underscore.
        String cVersion = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            cVersion = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cVersion;
    }  
    
	/**
	 * A later header with a name already used is ignored rather than replacing the first value,
	 * because Header equality compares names only.
	 */
	public final void addHeader(String name, String value) {
		if (headers == null) {
			headers = new ArrayList<HttpTransportBase.Header>();
		}
		Header h = new Header(name, value);
		if (!headers.contains(h)) {
			headers.add(h);
		}
	}    
	
	public void logResponse() {
		log("get response");
	}
	
	public void close() {
		reset();
		log("connection has been closed");
	}
	
	/**
	 * Clears the request body and response state but keeps options such as timeout, headers, form
	 * parameters, user agent and trustAll, so one instance can be reused for another request.
	 */
	public void reset() {
		requestBody = null;    
	    requestFile = null; 
		responseCode = 0;
		contentLength = 0;
	    reasonPhrase = null;
	    responseStream = null;
	    contentEncoding = null;
	    contentType = null;
	    responseBody = null;
	    fixedLengthStreamingLength = null;
	    instanceFollowRedirects = null;
	}
	
	/**
	 * Reads the whole stream once using the platform default charset, closes it and caches the
	 * text, so later calls return the cached string. On a read error it returns null, and the
	 * stream has still been closed.
	 */
	public final String readBody() {		
		if (responseBody != null) {
			return responseBody;
		}
		if (responseStream == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(responseStream));
			char[] buf = new char[4096];
			int n;
			while ((n = br.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		responseBody = sb.toString();		
		return responseBody;
	}
	    
	/**
	 * Only records the request; no response field is set until logResponse runs.
	 */
	public final void get(String url) throws IOException {	    
	    logRequest(url, RequestMethod.GET);    
	}
	
	public final void post(String url) throws IOException {
	    logRequest(url, RequestMethod.POST);   
	}  
	
	public boolean isSuccessful() {
	    return responseCode == 200;
	}
	
	public boolean isNotFound() {
	    return responseCode == 404;
	}
	
	/**
	 * Reads the whole file into memory. Sizes that do not fit in an int are rejected, e.g. a 3 GB
	 * file fails the round-trip cast check.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
        byte[] result;
        RandomAccessFile r = new RandomAccessFile(file, "r");
        try {
            long l = r.length();
            int i = (int) l;
            if ((long) i != l) {
                throw new IOException("File size >= 2 GB");
            }
            result = new byte[i];
            r.readFully(result);
        } finally {
            r.close();
        }
        return result;
    }    
	
    /**
     * Returns null when the secure wrapper is active but its transport class cannot be loaded or
     * constructed. API levels above 10 get the URL connection transport, and older ones get the
     * Apache client transport.
     */
    public static final HttpTransportBase create(Context context) {
        if (SecureWrapper.isGoodDynamics()) {
            try {
                Class<?> clazz = Class.forName("com.torrofen.printservice.secure.HttpTransportGD");
                Constructor<?> constructor = clazz.getConstructor(Context.class);
                return (HttpTransportBase) constructor.newInstance(context);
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
        } else if (Build.VERSION.SDK_INT > 10) {
            return new UrlConnectionTransport(context);
        } else {
            return new DefaultHttpClientTransport(context);
        }        
    }
}
