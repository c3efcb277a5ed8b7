/*
 * Records crashes and explicitly reported throwables, turns each one into JSON-like text with
 * unquoted keys, and stores it as a URL-encoded form body in a private directory. init must run
 * first. It records device and package details, reserves a block of memory, installs a default
 * uncaught-exception handler that chains to the previous one, and starts a sender thread. Reports
 * are written as ".tmp" files and renamed to ".dat", and the sender only posts ".dat" files,
 * deleting each one that is accepted. The sender thread object is also the monitor: writeReport
 * calls notifyAll on it to cut short the sender's five-minute wait.
 */
package com.torrofen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhandutils.httptransport.HttpTransportBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;

public final class CrashReporter {
	
	private static long projectId;
	private static File reportDir;
	// memory held in reserve, released while a report is written
	private static byte[] reserveBuffer;
	
	private static String osVersion;
	private static String deviceModel;
	private static String packageName;
	private static String packageVersion;
	
	/**
	 * This array and escapeReplacements are parallel. The index of a matched character picks its
	 * replacement, so a newline (index 5) is written as a backslash followed by 'n'.
	 */
	private static char[] escapeChars = {'"','\\','/','\b','\f','\n','\r','\t'};
	private static char[] escapeReplacements = {'"','\\','/','b','f','n','r','t'};
	
	/**
	 * A non-null sender marks init as done. It is also the object that writeReport notifies to
	 * wake the send loop.
	 */
	private static Thread sender;
	
	public synchronized static void init(Context context, long projectId) {
		// Repeated calls return here, so only one handler and one sender thread are installed.
		if (sender != null)	return;

		CrashReporter.projectId = projectId;
		reportDir = context.getDir("crash_reports", Context.MODE_PRIVATE);
		
		PackageManager pm = context.getPackageManager();
		packageName = context.getPackageName();
		try {
			// If the lookup fails, packageVersion stays null, and appendJsonField then writes an
			// empty string for it.
			packageVersion = pm.getPackageInfo(packageName, 0).versionName;			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceModel = Build.MODEL;
		
		osVersion = Build.VERSION.RELEASE;
		try {
			// The field is read through reflection, and NoSuchFieldException leaves osVersion as
			// the release string alone. For example, release "4.4" with ABI "armeabi-v7a" gives
			// "4.4 armeabi-v7a".
			Field cpuAbiField = Build.class.getField("CPU_ABI");
			String cpuAbi = (String) cpuAbiField.get(null);
			if (cpuAbi != null && cpuAbi.length() > 0) {
				osVersion += " " +cpuAbi;
			}
		} catch (NoSuchFieldException e) 
		{ // field not present on this platform
		} catch (Exception e) {
			e.printStackTrace();
			report(e);
		}
		
		// The reserve exists before the handler is installed, so even the first crash report has
		// memory it can free.
		allocateBuffer();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			// previous handler, may be null
			private Thread.UncaughtExceptionHandler defaultHandler
					= Thread.getDefaultUncaughtExceptionHandler();

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					writeReport(true, ex, null);
				} finally {
					if (defaultHandler != null) {
						defaultHandler.uncaughtException(thread, ex);
					}
				}
			}

		});

		sender = new Thread() {
			public void run() {
				// The loop ends only when the thread is interrupted during its wait.
				for (;;) {
					boolean wasSent = false;
					if (reportDir.exists()) {
						File[] reports = reportDir.listFiles();
						if (reports != null) {
							for (int i=0; i<reports.length; i++) {
								if (reports[i].getName().endsWith(".dat")) {									
									if (sendReport(reports[i])) {
										wasSent = true;
									}
								}
							}
						}
					}
					// After a pass that sent at least one report, the directory is rescanned at
					// once. Only a pass that sent nothing waits, so failed files are retried after
					// the timeout or after a new report arrives.
					if (!wasSent) {
						synchronized (sender) {
							try {
								// 5*60*1000 is 300000 ms, or five minutes.
								sender.wait(5*60*1000);
							} catch(InterruptedException e){
								break;
							}							
						}
					}
					
				}
			}
		};
		sender.start();
	}
	
	public static void report(Throwable ex) {
		writeReport(false, ex, null);
	}

	/** reports with user-readable explanation */
	public static void report(Throwable ex, String message) {
		writeReport(false, ex, message);
	}

	/**
	 * The lock on the class keeps concurrent reports from interleaving their use of the reserve
	 * buffer and their file writes.
	 */
	private synchronized static void writeReport(boolean forceClose, Throwable ex, String message) {
		// Freeing the reserve first gives the string building below room to allocate, even right
		// after an OutOfMemoryError.
		releaseBuffer();
		try {
			StringBuffer json = new StringBuffer(4096);
			json.append("{");
			json.append("protocol_version:1");
			json.append(",");
			json.append("date:").append(System.currentTimeMillis());
			json.append(",");
			appendJsonField(json, "version", osVersion);
			json.append(",");
			appendJsonField(json, "model", deviceModel);
			json.append(",");
			appendJsonField(json, "package_name", packageName);
			json.append(",");
			appendJsonField(json, "package_version", packageVersion);
			json.append(",");
			json.append("force_close:").append(forceClose ? 1 : 0);				
			json.append(",");
			json.append("exceptions:[");
			// The loop walks the cause chain: the exception, then its cause, and so on, until
			// getCause returns null. last is true only on the first pass, so a comma goes before
			// every exception object except the first.
			for (boolean last = true; ; last = false) {
				if (!last) json.append(",");
				json.append("{");
				appendJsonField(json, "name", ex.getClass().getName());
				json.append(",");
				appendJsonField(json, "message", ex.getMessage());
				json.append(",").append("stacktrace:[");
				StackTraceElement[] stack = ex.getStackTrace();
				for (int i=0; i<stack.length; i++) {
					if (i > 0) json.append(",");
					json.append("{");
					appendJsonField(json, "class_name", stack[i].getClassName());
					json.append(",");
					appendJsonField(json, "method_name", stack[i].getMethodName());
					json.append(",");
					appendJsonField(json, "file_name", stack[i].getFileName());
					json.append(",");
					json.append("line_number:").append(stack[i].getLineNumber());
					json.append("}");
				}
				json.append("]}");
				if ((ex = ex.getCause()) == null) break;
			}
			json.append("]");
			// The "info" field is added only when a message was passed to report.
			if (message != null) {
				json.append(",");
				appendJsonField(json, "info", message);
			}
			json.append("}");
			saveReport(json.toString());
			synchronized (sender) {
				sender.notifyAll();				
			}
		} catch (Throwable impossible) {
			if (!PrintHand.getVendor().equals("denovix"))
			impossible.printStackTrace();
		}
		allocateBuffer();
	}
	
	/**
	 * Returns true only when the transport reports success, and only then is the file deleted. On
	 * an IOException or an unsuccessful response the file stays for the next pass.
	 */
	private static boolean sendReport(File file) {
		HttpTransportBase transport = null;
		try {
			transport = HttpTransportBase.create(PrintHand.getContext());
			transport.setTimeout(5000);
			transport.setDoOutput(true);
			transport.addHeader("Connection", "close");
			transport.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// The body is the file exactly as saveReport wrote it, already in the form encoding
			// named by the Content-Type header.
			transport.setBody(file);
			transport.post("http://reports.example/errors/report.ashx");
			transport.logResponse();
			if (transport.isSuccessful()) {
				file.delete();
				return true;
			}
		} catch (IOException e) {
			if (!PrintHand.getVendor().equals("denovix"))
			e.printStackTrace();
		} finally {
			if (transport != null) transport.close();
		}
		return false;		
	}
	
	private static void saveReport(String data) {
		String fileName;
		try {
			if (!reportDir.exists()) {
				reportDir.mkdirs();
			}
			// The name is the hex hash of the report text, so identical report text always maps to
			// the same file name.
			fileName = Integer.toHexString(data.hashCode());
			File tmpFile = new File(reportDir, fileName+".tmp");
			File datFile = new File(reportDir, fileName+".dat");
			// The file holds "project_id=<id>&data=<URL-encoded report>".
			OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile), 4096);
			boolean written = false;
			try {
				out.write("project_id=".getBytes());
				out.write(String.valueOf(projectId).getBytes());
				out.write("&data=".getBytes());
				out.write(URLEncoder.encode(data).getBytes());
				out.close();
				written = true;
			} finally {
				// On a write failure the stream is closed and the partial ".tmp" file removed. The
				// IOException still reaches the outer catch, which skips the rename.
				if (!written) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
					tmpFile.delete();
				}
			}
			// The rename is what publishes the report, because the sender ignores ".tmp" files.
			tmpFile.renameTo(datFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes name:"value". A null value becomes empty quotes. start marks the beginning of a run
	 * that needs no escaping, and that run is copied in one append when an escape is hit; for
	 * example, a"b becomes "a\"b".
	 */
	private static void appendJsonField(StringBuffer json, String name, String value) {
		json.append(name).append(":\"");
		if (value != null) {
			char[] buf = new char[value.length()];
			value.getChars(0, value.length(), buf, 0);
			int start = 0;
			for (int i=0; i<buf.length; i++) {
				int j;
				for (j=0; j<escapeChars.length; j++) {
					if (buf[i] == escapeChars[j])
						break;
				}
				if (j < escapeChars.length) {
					json.append(buf, start, i-start);
					json.append('\\').append(escapeReplacements[j]);
					start = i+1;
				}
			}
			// Copies whatever follows the last escaped character, or the whole value if nothing
			// was escaped.
			json.append(buf, start, buf.length - start);
		}
		json.append("\"");
	}
	
	private static void allocateBuffer() {
		if (reserveBuffer == null) {
			try {
				// 32*1024 is 32 KB. If the allocation fails, the reserve stays null and is tried
				// again on the next call.
				reserveBuffer = new byte[32*1024];
			} catch (OutOfMemoryError oom) {
			}
		}
	}
	
	private static void releaseBuffer() {
		if (reserveBuffer != null) {
			reserveBuffer = null;
			System.gc();
		}
	}
		
}
