package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.AppResources.StringIds;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.SaneDriver;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.core.transporttype.TransportTypeSANE;
import com.torrofen.printservice.util.PrinterStore;
import com.torrofen.printservice.util.User;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every JNI wrapper below takes the saneLock monitor, so native calls from different threads run
 * one at a time. An UnsatisfiedLinkError is caught and turned into the wrapper's default return
 * value.
 */
public class SaneNative {
	
	/*
	 * error details reported by the native library
	 * */
	public enum ErrorDetail { 
		/**
		 * The order of these constants is part of the native interface: getJNIErrorDetail uses the
		 * native result as an index into values(), so reordering or inserting constants changes
		 * the mapping.
		 */
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,
		ERRDETAIL_BAD_PARAMS,
		ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	};

	public static final String CANON_LIB = "Canon";
	public static final String XEROX_MFP_LIB = "Samsung, Xerox";
	
	/**
	 * These codes must match what the native getLibStatus reports; saneInit proceeds only on
	 * LS_NOT_LOADED (1).
	 */
	public static final int LS_OK = 0;
	public static final int LS_NOT_LOADED = 1;
	public static final int LS_FUNCS_INIT_ERROR = 2;
	public static final int LS_SANE_INIT_ERROR = 3;
	public static final int LS_NOT_INSTALLED = 4;	
	public static final int LS_BAD_LIB_FORMAT = 5;

	/**
	 * Option value types, constraint types, control actions and capability bits of the SANE API
	 * (sane.h).
	 */
	public static final int SANE_TYPE_BOOL = 0;
	public static final int SANE_TYPE_INT = 1;
	public static final int SANE_TYPE_FIXED = 2;
	public static final int SANE_TYPE_STRING = 3;
	public static final int SANE_TYPE_BUTTON = 4;
	public static final int SANE_TYPE_GROUP = 5;
	public static final int SANE_CONSTRAINT_NONE = 0;
	public static final int SANE_CONSTRAINT_RANGE = 1;
	public static final int SANE_CONSTRAINT_WORD_LIST = 2;
	public static final int SANE_CONSTRAINT_STRING_LIST = 3;
	public static final int SANE_ACTION_GET_VALUE = 0;
	public static final int SANE_ACTION_SET_VALUE = 1;
	public static final int SANE_ACTION_SET_AUTO = 2;
	public static final int SANE_CAP_SOFT_SELECT = 1;
	public static final int SANE_CAP_EMULATED = 1 << 3;
	public static final int SANE_CAP_AUTOMATIC = 1 << 4;
	public static final int SANE_CAP_INACTIVE = 1 << 5;
	public static final int SANE_CAP_ADVANCED = 1 << 6;
	
	/**
	 * lib path
	 */
	final static public String libJniName = "lib/libsanejni.so";
	
	/**
	 * scan status (just while scan active)
	 */
	volatile static boolean scanning;
	
	/**
	 * lock for JNI calls
	 */
	volatile static boolean[] saneLock = { true };
	
	/**
	 * array of opened devices
	 */
	static SparseArray<String> openDevices;
	
	/**
	 * Callback for discover process
	 */
	static DeviceCallback deviceCallback;
	
	/**
	 * callbacks from JNI methods (JNI -> JAVA)
	 */
	public interface DeviceCallback { 
		int onDevice(int status, SANEDevice device);
	};
	
	/**
	 * JNI callback for scan messages
	 */
	public interface ScanMessageListener {
		boolean onScanMessage(int messageid, int progress, int total);		
	}

	/**
	 * exception while scan
	 */
	public static class SaneException extends Exception {
		private static final long serialVersionUID = 1L;

		public SaneException(String desc) {
			super(desc);
		}
		
		public SaneException() {
			super();
		}
	}
	
	private static Context appContext;	
	private static ScanMessageListener scanHandle;
	private static int lastSaneError;
	private static int scanImageWidth, scanImageHeight;
	
	/**
	 * Localized scan parameters and options
	 */
	public static final HashMap<String, Integer> localStrings;
	static {
		localStrings = new HashMap<String, Integer>();
		localStrings.put("mode", StringIds.sanestr_scan_mode);
		localStrings.put("resolution", StringIds.sanestr_resolution);
		localStrings.put("depth", StringIds.sanestr_bit_depth);
		localStrings.put("Lineart", StringIds.sanestr_lineart);
		localStrings.put("Gray", StringIds.sanestr_gray);
		localStrings.put("Color", StringIds.sanestr_color);
	}	
	
	/**
	 * Extract IP address from given string
	 * @param deviceStr - device string returned by library
	 * @return IP address if string contains IP address, <br>
	 * 		null otherwise
	 */
	public static String extractIPfromSaneString(String deviceStr) {
		Pattern pattern = Pattern
				.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher matcher = pattern.matcher(deviceStr);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * close device
	 * @param handler - device handle 
	 */
	public static void close(int handler) {
		PrinterStore.debugLog("SaneNative", "close begin");		
		synchronized (saneLock) {
			try {
				saneClose(handler);
				// If saneClose throws, this removal is skipped and the handle stays recorded.
				if (openDevices != null)
					openDevices.remove(handler);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}		
		PrinterStore.debugLog("SaneNative", "close end");
	}	

	/**
	 * open device
	 * @param deviceName
	 * @return device handle, -2 if the device is already open, -1 on error
	 */
	public static int open(String deviceName) {
		PrinterStore.debugLog("SaneNative", "open begin: " + deviceName);	
		// Checked before taking the lock, so a null name never reaches native code.
		if (deviceName == null) {
			throw new java.lang.NullPointerException("scan open device: deviceName is null");
		}
		synchronized (saneLock) {
			int ret = -1;
			if (openDevices == null)
				openDevices = new SparseArray<String>();
			boolean alreadyOpen = false;
			for (int i = 0; i < openDevices.size(); i++) {
				if (deviceName.equals(openDevices.valueAt(i))) {
					alreadyOpen = true;
					break;
				}
			}
			if (alreadyOpen) {
				ret = -2;
			} else {
				try {
					ret = saneOpen(deviceName);
					// Only non-negative handles are recorded; a missing native method leaves ret
					// at -1.
					if (ret >= 0) {
						openDevices.put(ret, deviceName);
					}
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
	}
	
	/**
	 * scan running task
	 * 
	 * @param handle - device handle
	 * @param scanOpts - scan options
	 * @return byte array of scanned image, null on error
	 */
	public static byte[] scan(int handle, int[] scanOpts) {
		PrinterStore.debugLog("SaneNative", "scan begin");
		byte[] ret = null;
		synchronized (saneLock) {
			try {
				ret = saneScan(handle, scanOpts);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		PrinterStore.debugLog("SaneNative", "scan end");
		return ret;
	}
	
	/**
	 * get Scanned image params
	 * @return image params, null on error
	 */
	public static int[] imageParams() {
		synchronized (saneLock) {
			int[] ret = null;
			try {
				ret = getImageParams();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			return ret;
		}		
	}
	
	/**
	 * Get library load status
	 * 
	 * @return current library status
	 */
	public static int libStatus() {
		// The guard keeps the native getLibStatus from being called before the library is loaded.
		if (libLoaded)
			return getLibStatus();
		else
			return LS_NOT_LOADED;
 	}

	/**
	 * Get size of words(chunks), used for transferring scanned image data from JNI
	 * 
	 * @return word size, 11 on error
	 */
	public static int wordSize() {
		// 11 is returned unchanged when the native method is missing, and nothing is logged.
		int ret = 11;
		synchronized (saneLock) {
			try {
				ret = SaneWordSize();
			} catch (UnsatisfiedLinkError e) {
			}
		}
		return ret;
	}

	/**
	 * write option value to scan device
	 * 
	 * @param handle - device handler
	 * @param opt - option index
	 * @param act - action (from SaneSignals)
	 * @param val - value
	 * @return status, 11 on error
	 */
	public static int controlOption(int handle, int opt, int act, byte[] val) {
		PrinterStore.debugLog("SaneNative", "control option begin");		
		int ret = 11;
		synchronized (saneLock) {
			try {
				ret = SaneControlOption(handle, opt, act, val);
			} catch (UnsatisfiedLinkError e) {
			}
		}
		PrinterStore.debugLog("SaneNative", "control option end");
		return ret;
	}

	/**
	 * read  option description (from device)
	 * 
	 * @param handle - device handler
	 * @param opt - option index
	 * @param so - SaneOption object to fill out
	 * @return status, 11 on error
	 */
	public static int optionDescription(int handle, int opt, SaneOption so) {
		PrinterStore.debugLog("SaneNative", "option Description begin");		
		int ret = 11;
		synchronized (saneLock) {
			try {
				ret = getOptionDescription(handle, opt, so);
			} catch (UnsatisfiedLinkError e) {
			}
		}
		PrinterStore.debugLog("SaneNative", "optionDescription end");
		return ret;
	}
	
	/**
	 * get list of available names of scanners
	 * 
	 * @return array of device names, null on error
	 */
	public static String[] searchDevices() {
		PrinterStore.debugLog("SaneNative", "searchDevices begin");		
		String[] saneDevices = null;
		synchronized (saneLock) {
			try {
				saneDevices = getDevices();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}	
		}		
		PrinterStore.debugLog("SaneNative", "searchDevices end");
		return saneDevices;
	}
	
	/**
	 * extended devices search using methods of library
	 * 
	 * @return resulting status of operation
	 */
	private static int searchExtDevices() {
		PrinterStore.debugLog("SaneNative", "extSearchDevices begin ");
		int ret = 11;
		synchronized (saneLock) {
			try {
				ret = extGetDevices();				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}			
		}		
		PrinterStore.debugLog("SaneNative", "extSearchDevices end");
		return ret;
	}
	
	/**
	 * searching devices in step-trough mode
	 * 
	 * @return status of operation
	 */
	private static int searchExtDevicesStep() {
		PrinterStore.debugLog("SaneNative", "extSearchDevicesStep begin ");		
		int ret = 11;
		synchronized (saneLock) {
			try {
				ret = extGetDevicesStep();				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}			
		}			
		PrinterStore.debugLog("SaneNative", "extSearchDevicesStep end");
		return ret;
	}
	
	/**
	 * devices discovery in steps. this method is expected to be called repeatedly,
	 * <i>callback</i> receives new device info while devices discovery in progress
	 * 
	 * @param callback - callback send (<i>new</i>) device info to called back
	 * @return status of the discovery step, 3 if a scan is running
	 */
	public static int getDevicesStep(DeviceCallback callback) {
    	// 3 is returned without touching the callback or the native library while a scan runs.
    	int ret = 0;
		if (!scanning) {
			deviceCallback = callback;
			ret = searchExtDevicesStep();
		} else {
			// device busy
			ret = 3;
		}

    	return ret;
    }
	
	/**
	 * Reset devices discovery. Should be called before new discovery, after interrupted one.
	 */
	public static void resetDiscoveryStep() {
		PrinterStore.debugLog("SaneNative", "resetDiscoveryStep begin ");
		synchronized (saneLock) {
			try {
				resetDiscovery();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}	
		}
		PrinterStore.debugLog("SaneNative", "resetDiscoveryStep end");
	}
	
	/**
	 * loading native library and initialize client sane library
	 * 
	 * @param libDir - path to lib directory
	 * @param context - service context
	 * @throws SaneException errors reading library
	 */
	public static void saneInit(String libDir, Context context) throws SaneException {		
    	synchronized (saneLock) {
			// This runs only while the status is LS_NOT_LOADED, so a successful init makes later
			// calls do nothing. appContext is set before loading so native code can reach it.
			if (libStatus() == LS_NOT_LOADED) {
				appContext = context;
				try {
					System.load(libDir + "/" + libJniName);
				} catch (Throwable e) {
					e.printStackTrace();
					libLoaded = false;
					throw new SaneException("Bad scan library format");
				}
				// libLoaded becomes true only after initialization returns 0; until then libStatus
				// keeps reporting LS_NOT_LOADED.
				if (saneInitialize(libDir) == 0) {
					libLoaded = true;
					// The buffers are tuned only after a successful init: at most 4500000 bytes,
					// read in 500000-byte chunks.
					setMaxBufferSize(4500000, 500000);
				} else {
					PrinterStore.debugLog("SaneNative", "error: SANE library not loaded");
					throw new SaneException("Error while scan library initialization");
				}
			}
		}    	
    }
	
	/**
	 * Deinitialize native libsane (at final)
	 */
	public static void libCleanup() {
		// Only Exception is caught; an UnsatisfiedLinkError, being an Error, propagates to the
		// caller.
		try {
			saneFinalize();
		} catch (Exception e) {
			Log.e("SaneNative", "sane cleanup error");
		}
	}

	/**
	 * get devices list
	 * 
	 * @param callback callback call for each device found
	 * @return status of operation, 3 if a scan is running
	 */
	public static int getDevices(DeviceCallback callback) {
		int ret;
		if (!scanning) {
			deviceCallback = callback;
			ret = searchExtDevices();
		} else {
			// device busy
			ret = 3;
		}
		return ret;
	}

	/**
	 * devices discovery callback
	 * @param status 
	 * @param sd device description
	 * @return result of the registered callback
	 */
	public static int getDevicesCallback(int status, SANEDevice sd) {
		// deviceCallback must be set before the native discovery calls back; getDevices and
		// getDevicesStep set it just before calling in.
		return deviceCallback.onDevice(status, sd);
	}
	
	/**
	 * Set scan message listener.
	 * @param s 
	 */
	public static void setScanHandle(ScanMessageListener s) {
		scanHandle = s;
	}
	
	/**
	 * scan messages callback
	 * 
	 * @param messageId
	 * @param progress
	 * @param total
	 * @return success of message sending
	 */
	private static boolean scanMsg(int messageId, int progress, int total) {
		// With no listener the message counts as delivered.
		if (scanHandle != null)
			return scanHandle.onScanMessage(messageId, progress, total);
		else
			return true;
	}
	
	/**
	 * get scanned image width in pixels
	 */
	public static int getScanImageWidth() {
		return scanImageWidth;
	}
	
	/**
	 * get scanned image height in pixels
	 */
	public static int getScanImageHeight() {
		return scanImageHeight;
	}
	
	
	/**
	 * Scan image to a bitmap or to local file
	 * 
	 * @param handle sane opened device handle
	 * @param fname file to save scanned image, null to scan into a bitmap
	 * @return scanned bitmap, null when writing to file or on error
	 */
	public static Bitmap scan(int handle, String[] fname) {
		int s; /* scan status */
		int params[];
		Bitmap bmp = null;
		// This method does not take saneLock; other callers rely on this flag to stay away while
		// it runs.
		scanning = true;
		try {
		PrinterStore.debugLog("SaneNative", "scan start");
		s = Start(handle);
		if (s == 0) {
			// Layout, per the log lines: [0] format, [1] bytes per line, [2] pixels per line, [3]
			// lines, [4] depth.
			params = getParams(handle);
			scanImageWidth = params[2];
			scanImageHeight = params[3];
			PrinterStore.debugLog("SaneNative", "IP_FORMAT = " + params[0]);
			PrinterStore.debugLog("SaneNative", "IP_BYTES_PER_LINE = " + params[1]);
			PrinterStore.debugLog("SaneNative", "IP_PIXELS_PER_LINE = " + params[2]);
			PrinterStore.debugLog("SaneNative", "IP_LINES = " + params[3]);
			PrinterStore.debugLog("SaneNative", "IP_DEPTH = " + params[4]);
			/*
			 * without a file name the image is rendered into a bitmap,
			 * otherwise the native code writes it to the file
			 */
			if (fname == null) {
				PrinterStore.debugLog("SaneNative", "fname == null");				
				// ARGB_8888 takes 4 bytes per pixel, e.g. 2550x3300 needs about 33.7 MB.
				bmp = Bitmap.createBitmap(params[2], params[3],
						Bitmap.Config.ARGB_8888);
			} else {
				PrinterStore.debugLog("SaneNative", "fname != null");
			}
			s = ScanImage(handle, bmp, fname, params);
			if (s == 0) {
				PrinterStore.debugLog("SaneNative", "scan reading good");				
			} else {
				PrinterStore.debugLog("SaneNative", "scan reading bad " + s);					
				// On a read failure any partly filled bitmap is dropped.
				bmp = null;
			}
		}
		// Holds the Start status if Start failed, otherwise the ScanImage status.
		lastSaneError = s;
		} finally {
			scanning = false;
		}
		return bmp;
	}
	
	public static int getSaneError() {
		return lastSaneError;
	}

	public static ErrorDetail getJNIErrorDetail() {
		ErrorDetail ret = SaneNative.ErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try {
			// Only UnsatisfiedLinkError is caught; an index outside 0-6 throws
			// ArrayIndexOutOfBoundsException to the caller.
			ret = ErrorDetail.values()[getErrorDetail()];
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Status 5 (LS_BAD_LIB_FORMAT) has no case and yields "UNKNOWN".
	 */
	public static String getLibStatusString(int status) {
		switch (status) {
		case LS_OK:
			return "LS_OK";
		case LS_NOT_LOADED:
			return "LS_NOT_LOADED";
		case LS_FUNCS_INIT_ERROR:
			return "LS_FUNCS_INIT_ERROR";
		case LS_SANE_INIT_ERROR:
			return "LS_SANE_INIT_ERROR";
		case LS_NOT_INSTALLED:
			return "LS_NOT_INSTALLED";
		}
		return "UNKNOWN";
	}

	/**
	 * search string for starting delimiter and after him until ending delimiter
	 */
	public static String getParam(String str, String sStart, String sEnd) {
		int start = 0;
		int sl = 0;
		String s;
		if (sStart != null) {
			start = str.indexOf(sStart);
			sl = sStart.length();
		}
		// A missing sStart gives null; a missing sEnd takes the rest of the string, e.g.
		// ("a|MODEL:M", "MODEL:", "|") gives "M".
		if (start >= 0) {
			int end = str.indexOf(sEnd, start);
			if (end < 0)
				end = str.length();
			s = str.substring(start + sl, end);
		} else
			s = null;
		return s;
	}

	/**
	 * copy of the string, cut to at most 255 characters
	 * 
	 * @param str
	 * @return copy of the string
	 */
	public static String getParam(String str) {
		// E.g. a 300-character string yields its first 255 characters.
		if (str.length() > 255) {
			return new String(str.substring(0, 255));
		} else {
			return new String(str);
		}
	}	
	
	/**
	 * Creates Printer from SANE printer ID string
	 * @param pid Printer ID (SANE device printer description)
	 * @return new printer for this device
	 */
	public static Printer printerFromPID(String pid) {
		PrinterStore.debugLog("TAG", "!!! Printer printerFromPID: " + pid);
		Printer ps = new Printer(9);
		ps.title = SaneNative.getParam(pid, "TITLE:", "|");
		ps.model = SaneNative.getParam(pid, "MODEL:", "|");
		String desc = SaneNative.getParam(pid, null, "|");
		TransportTypeSANE tt = new TransportTypeSANE(pid, desc);
		ps.setTransportType(tt);
		ps.id.add(pid);
		ps.owner = new User();
		ps.online = true;
		PrinterDriver pd = new SaneDriver(
				SaneNative.getParam(pid, "VENDOR:", "|"), 
				SaneNative.getParam(pid, "MODEL:", "|"));
		TransportSANE t = new TransportSANE(
				SaneNative.getParam(desc, "sane://", "|"), desc);
		pd.setTransport(t);
		ps.setDriver(pd);
		ps.capabilities = new Hashtable<>();
		return ps;
	}

	/**
	 * Creating Printer from SANE device record
	 * @param sd SANE device (discovered)
	 * @param idList allowed printer IDs, null to allow any
	 * @return new Printer, null if its ID is not in idList
	 */
	public static Printer printerFromDevice(SANEDevice sd, Set<String> idList) {
		PrinterStore.debugLog("TAG", "!!! printerFromDevice, " + sd.name);
		Printer ps = new Printer(9);
		ps.title = new String(sd.vendor + ":" + sd.name);
		ps.model = sd.model;
		PrinterStore.debugLog("DiscoverSANE", "founded " + ps.title);
		// This string is both the stored printer id and the input printerFromPID parses; changing
		// its fields or order breaks both the idList match and that parsing.
		String id = new String("sane://" + sd.name
				+ "|TITLE:" + ps.title
				+ "|VENDOR:" + sd.vendor + "|MODEL:"
				+ ps.model + "|.scanner");
		// The filter uses the full id, so it is built before any other work; a null idList accepts
		// every device.
		if ((idList != null) && (!idList.contains(id)))
			return null;
		TransportTypeSANE tt = new TransportTypeSANE(id, "sane://" + sd.name);
		ps.setTransportType(tt);
		ps.id.add(id);
		ps.owner = new User();
		ps.online = true;

		PrinterDriver pd = new SaneDriver(sd.vendor, sd.model);
		TransportSANE t = new TransportSANE(sd.name, "sane://" + sd.name);
		pd.setTransport(t);
		ps.setDriver(pd);
		ps.capabilities = new Hashtable<>();
		return ps;
	}
	
	/**
	 * reset SANE devices discovery
	 */
	public native static void resetDiscovery(); 	
	
	/**
	 * tune buffers in native code
	 * 
	 * @param maxSize
	 *            - max buffer size in bytes
	 * @param chunkSize
	 *            - read chunk
	 */
	native static void setMaxBufferSize(int maxSize, int chunkSize);

	/**
	 * get devices names
	 * 
	 * @return names of SANE devices
	 */
	static native String[] getDevices();
	

	/**
	 * extended devices discovery
	 */
	static native int extGetDevices();
	
	/**
	 * per-step devices discovery
	 */
	static native int extGetDevicesStep();
	
	/**
	 * get library status
	 * 
	 * @return status of loading library
	 */
	static native int getLibStatus();
	
	/**
	 * Function close SANE device
	 * 
	 * @param handle device handle
	 */
	static native void saneClose(int handle);
	
	/**
	 * Open SANE device
	 * 
	 * @param dname device name
	 * @return device handle
	 */
	static native int saneOpen(String dname);
	
	/**
	 * get chunk of scan image
	 * 
	 * @param handle - device handle
	 * @param opt - scan options
	 * 
	 * @return scan image chunk
	 */
	static native byte[] saneScan(int handle, int[] opt);
	
	/**
	 * read option description
	 * 
	 * @param handle - device handle
	 * @param opt - option index
	 * @param val - object to fill out
	 * @return status
	 */
	static native int getOptionDescription(int handle, int opt, Object val);
	
	/**
	 * Library initialize
	 * 
	 * @param libDir
	 *            - path to directory, where library situated
	 * @return status
	 */
	private native static int saneInitialize(String libDir);

	/**
	 * deinitialize library at final
	 */
	private native static void saneFinalize();

	/**
	 * read scanned image into a bitmap or a file
	 * 
	 * @param handle
	 *            - device handle
	 * @param bitmap
	 *            - target bitmap, null when writing to file
	 * @param fname
	 *            - target file, null when rendering into bitmap
	 * @param params
	 *            - image params
	 * @return status
	 */
	private native static int ScanImage(int handle, Bitmap bitmap,
			String[] fname, int[] params);

	/**
	 * get metrics of scanned image
	 * 
	 * @param handle
	 *            - device handle
	 * @return image params
	 */
	private native static int[] getParams(int handle);

	/**
	 * start scanning
	 * 
	 * @param handle
	 *            - device handle
	 * @return status
	 */
	private native static int Start(int handle);
	
	/**
	 * get metrics of scanned image
	 * 
	 * @return image params
	 */
	static native int[] getImageParams();
	
	/**
	 * get detail of the last native error
	 * 
	 * @return index into ErrorDetail
	 */
	static native int getErrorDetail();
	
	public native static int tryJPEG(String str);	
	
	/**
	 * get word size (size of chunks) for reading image
	 */
	static native int SaneWordSize();

	/**
	 * write option value to device
	 * 
	 * @param handle
	 * @param opt
	 * @param act
	 * @param val
	 * @return status
	 */
	static native int SaneControlOption(int handle, int opt,
			int act, byte[] val);

	/**
	 * lib loaded
	 */
	volatile static boolean libLoaded;
}
