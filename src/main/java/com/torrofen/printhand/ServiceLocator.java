/*
 * Holds process-wide renderer and loader singletons plus the display density. It also offers
 * reflective helpers that release memory on the Dalvik runtime, and runs a background license
 * check. The constructor fills the static fields from a Context, and the getters recreate them
 * lazily if they are still null. LicenseCheckThread probes a server for each build type that
 * VendorChecks reports, records an "online" or "offline" status in default shared preferences,
 * then validates the key with ActivationCodeChecker. It reports through an IPC callback and a
 * Handler, and clears either once an offline branch has used it, so later reports through it are
 * skipped.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.billing.PremiumBilling;
import com.torrofen.printhand.services.BitmapLoader;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.ActivationCodeChecker;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The static fields are the shared state for the whole process; creating an instance only serves
 * to initialise them from a Context.
 */
public class ServiceLocator {

	public static PictureRenderer printService;
	public static BitmapLoader dispatcher;
	/**
	 * Display scale factor, for example 2.0 on a screen with twice the baseline pixel density; it
	 * stays 0 until the constructor runs, and no getter fills it in.
	 */
	public static float density;

	@SuppressWarnings("unused")
	public static PremiumBilling billing;

	/**
	 * Reads the default display's metrics through WindowManager, then replaces both singletons
	 * with fresh instances, discarding any that the getters created earlier.
	 */
	public ServiceLocator(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		printService = new PictureRenderer();
		dispatcher = new BitmapLoader();
	}

	/**
	 * Creates the renderer on first use if neither the constructor nor an earlier call has done
	 * so, and returns the same instance after that.
	 */
	public static PictureRenderer getPrintService() {
		if (printService == null) {
			printService = new PictureRenderer();
		}
		return printService;
	}

	/**
	 * Same lazy pattern as getPrintService, for the bitmap loader.
	 */
	public static BitmapLoader getDispatcher() {
		if (dispatcher == null) {
			dispatcher = new BitmapLoader();
		}
		return dispatcher;
	}
	
	/**
	 * Asks the runtime to drop soft references and finish finalization, first through Dalvik
	 * VMRuntime methods found by reflection, then through the standard Runtime and System calls.
	 * Because of the two 100 ms pauses, the caller is blocked for at least 200 ms.
	 */
	public static void clearMemory() {
		Class<?> classVMRuntime = null;
        try {
            // On a runtime without this class the lookup throws, the exception is swallowed, and
            // only the standard collection calls further down run.
            classVMRuntime = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
        }
        if (classVMRuntime != null) {
	        try {
	        	Object vmRuntime = classVMRuntime.getMethod("getRuntime").invoke(null);
	        	classVMRuntime.getMethod("gcSoftReferences").invoke(vmRuntime);
	        	classVMRuntime.getMethod("runFinalizationSync").invoke(vmRuntime);
			} catch (Exception e) {
				e.printStackTrace();
		    	CrashReporter.report(e);
			}
        }
		Runtime.getRuntime().gc();
    	Runtime.getRuntime().runFinalization();
		// The pause between collections gives the finalizer thread time to run before the next gc
		// request.
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	System.gc();
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	System.gc();
	}

	/**
	 * Reads the runtime's count of externally allocated bytes and passes that same number to
	 * trackExternalFree, so the whole current tally is released; a reported 4,000,000 bytes is
	 * freed as 4,000,000. Where the class or methods are absent, it only logs and reports.
	 */
	public static void releaseExternalMemory() {
		Class<?> classVMRuntime = null;
        try {
            classVMRuntime = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
        }
        if (classVMRuntime != null) {
	        try {
	        	Object vmRuntime = classVMRuntime.getMethod("getRuntime").invoke(null);
	        	// invoke returns the count boxed, and the next invoke unboxes it into the long
	        	// parameter of trackExternalFree.
	        	Object externalBytesAllocated = classVMRuntime.getMethod("getExternalBytesAllocated").invoke(vmRuntime);
	        	classVMRuntime.getMethod("trackExternalFree", long.class).invoke(vmRuntime, externalBytesAllocated);
			} catch (Exception e) {
				e.printStackTrace();
		    	CrashReporter.report(e);
			}
        }
	}
	
	/**
	 * Runs the whole license check off the calling thread. The key, callback and handler are
	 * changed as the check proceeds and are never reset, so a second run of the same instance
	 * starts from the altered values.
	 */
	public static class LicenseCheckThread extends Thread {

		/**
		 * Emptied when the preset key is confirmed online, so the activation-code check at the end
		 * of run receives "" instead of the preset key.
		 */
		private String key;
		/**
		 * Set to null once an offline result for the preset key has been delivered, which
		 * suppresses serverCheck and the final finish call.
		 */
		private ISetLicenseCallback callback;
		/**
		 * Set to null in the same offline branches, so no further messages are sent through it.
		 */
		private Handler handler;

		public LicenseCheckThread(String key,
				ISetLicenseCallback callback, Handler handler) {
			this.key = key;
			this.callback = callback;
			this.handler = handler;
		}

		/**
		 * Issues a GET with the given timeout in milliseconds and a "Connection: close" header. It
		 * returns false only on an IOException such as a timeout or an unreachable host; a
		 * MalformedURLException still leaves success true. The transport is closed in finally
		 * whatever the outcome.
		 */
		private boolean checkServer(int timeout) {
			boolean success = true;
			HttpTransportBase ts = null;
			try {
				ts = HttpTransportBase.createTransport(PrintHand.getContext());
				ts.setTimeout(timeout);
				ts.setUserAgent("Test");
				ts.addHeader("Connection", "close");
				ts.get("https://vendor.example");
				ts.logResponse();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} finally {
				if (ts != null) {
					ts.closeConnection();
				}
			}
			return success;
		}
		
		/**
		 * Handles one status preference key, here the partner key. With the preset key and a
		 * reachable server, it writes "online", clears premium and empties the key. If the server
		 * is unreachable, it writes "offline", grants premium, finishes the callback with OK and
		 * drops the callback and handler. With any other key, it clears premium and removes the
		 * status entry. All edits are committed synchronously at the end.
		 */
		private void updateStatus(String vendor) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor editor = preferences.edit();
			boolean success = checkServer(3000);
			// The match ignores case, so a preset "AbC" matches a key "abc"; a null key never
			// matches and falls to the else branch.
			if (PrintHand.getPresetKey().equalsIgnoreCase(key)) {
				if (success) {
					editor.putString(vendor, "online");
					clearLicense();
					key = "";
				} else {
					editor.putString(vendor, "offline");
					PrintHand.setPremium(true);
					Result result = Result.OK;
					result.setType(ResultType.OK);
					if (callback != null) {
						try {
							callback.finish(result);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					callback = null;
					if (handler != null) {
						// success is already false inside this branch, so the handler receives
						// message 0.
						if (success) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
					handler = null;
				}
			} else {
				clearLicense();
				editor.remove(vendor);
			}
			editor.commit();
		}		
			
		/**
		 * Order of work: callback.start, then one status check per matching build type (partner,
		 * OEM, reseller, region-restricted), then callback.serverCheck, then the activation-code
		 * check. A build can match several types, and each match probes the server again with a
		 * 3-second timeout.
		 */
		@Override
		public void run() {
			if (callback != null) {
				try {
					callback.start();
				} catch (RemoteException e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}			
			if (VendorChecks.isPartnerBuild()) {
				updateStatus(VendorChecks.partnerStatusKey);
			}
			// Same steps as updateStatus, applied inline to the OEM status key.
			if (VendorChecks.isOemBuild()) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = preferences.edit();
				boolean success = checkServer(3000);
				if (PrintHand.getPresetKey().equalsIgnoreCase(key)) {
					if (success) {
						editor.putString(VendorChecks.oemStatusKey, "online");
						clearLicense();
						key = "";
					} else {
						editor.putString(VendorChecks.oemStatusKey, "offline");
						PrintHand.setPremium(true);
						Result result = Result.OK;
						result.setType(ResultType.OK);
						if (callback != null) {
							try {
								callback.finish(result);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						callback = null;
						if (handler != null) {
							if (success) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						}
						handler = null;
					}
				} else {
					clearLicense();
					editor.remove(VendorChecks.oemStatusKey);
				}
				editor.commit();			
			}
			// Same steps again, applied to the reseller status key.
			if (VendorChecks.isResellerBuild()) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = preferences.edit();
				boolean success = checkServer(3000);
				if (PrintHand.getPresetKey().equalsIgnoreCase(key)) {
					if (success) {
						editor.putString(VendorChecks.resellerStatusKey, "online");
						clearLicense();
						key = "";
					} else {
						editor.putString(VendorChecks.resellerStatusKey, "offline");
						PrintHand.setPremium(true);
						Result result = Result.OK;
						result.setType(ResultType.OK);
						if (callback != null) {
							try {
								callback.finish(result);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						callback = null;
						if (handler != null) {
							if (success) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						}
						handler = null;
					}
				} else {
					clearLicense();
					editor.remove(VendorChecks.resellerStatusKey);
				}
				editor.commit();
			}
			// The region-restricted check differs in two ways: the preset key comparison is
			// case-sensitive, and when offline, premium is granted only if a numeric code taken
			// from the device ID matches one of the listed values.
			if (VendorChecks.isRegionRestrictedBuild()) {
				boolean success = checkServer(3000);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = preferences.edit();
				if (PrintHand.getPresetKey().equals(key)) {
					if (success) {
						editor.putString(VendorChecks.regionStatusKey, "online");
						clearLicense();
						key = "";
					} else {
						boolean isIR = false;
						// Keeps the device ID text before the first "*", so "AB-1100*xyz" gives
						// "AB-1100". Without a "*", indexOf returns -1 and substring throws a
						// StringIndexOutOfBoundsException, which nothing here catches.
						String ks = PrintHand.getDeviceID().substring(0, PrintHand.getDeviceID().indexOf("*"));
						int k = 0;
						try {
							// Strips every non-digit and parses the rest, so "AB-1100" becomes
							// 1100. An empty digit string, or one too long for an int, leaves k at
							// 0, which matches none of the values below.
							k = Integer.parseInt(ks.replaceAll("[\\D]", ""));
						} catch (NumberFormatException e) {
						}
						// codes in these ranges keep the premium license while offline
						for (int i = 1055; i <= 1223; i++) {
							if (k == i) {
								isIR = true;
								break;
							}
						}
						for (int i = 2337; i <= 2586; i++) {
							if (k == i) {
								isIR = true;
								break;
							}
						}
						for (int i = 2337; i <= 2586; i++) {
							if (k == i) {
								isIR = true;
								break;
							}
						}
						for (int i = 2607; i <= 3056; i++) {
							if (k == i) {
								isIR = true;
								break;
							}
						}
						// Each remaining test checks a single value or an inclusive range. A match
						// only ever sets isIR and nothing clears it, so the order of the tests
						// doesn't change the result.
						if (k == 10955) {
							isIR = true;
						}
						if (k >= 11442 && k <= 11445) {
							isIR = true;
						}
						if (k >= 11448 && k <= 11449) {
							isIR = true;
						}
						if (k >= 11451 && k <= 11454) {
							isIR = true;
						}
						if (k == 11456) {
							isIR = true;
						}
						if (k == 11458) {
							isIR = true;
						}
						if (k == 11460) {
							isIR = true;
						}
						if (k >= 11462 && k <= 11466) {
							isIR = true;
						}
						if (k >= 11468 && k <= 11475) {
							isIR = true;
						}
						if (k >= 11477 && k <= 11478) {
							isIR = true;
						}
						if (k >= 11480 && k <= 11485) {
							isIR = true;
						}
						if (k >= 11487 && k <= 11488) {
							isIR = true;
						}
						if (k == 11490) {
							isIR = true;
						}
						if (k >= 11492 && k <= 11493) {
							isIR = true;
						}
						if (k >= 11497 && k <= 11501) {
							isIR = true;
						}
						if (k >= 11503 && k <= 11505) {
							isIR = true;
						}
						if (k >= 11507 && k <= 11508) {
							isIR = true;
						}
						if (k >= 11510 && k <= 11514) {
							isIR = true;
						}
						if (k >= 11517 && k <= 11518) {
							isIR = true;
						}
						if (k >= 11520 && k <= 11527) {
							isIR = true;
						}
						if (k >= 11529 && k <= 11534) {
							isIR = true;
						}
						if (k == 11536) {
							isIR = true;
						}
						if (k == 11538) {
							isIR = true;
						}
						if (k >= 11540 && k <= 11542) {
							isIR = true;
						}
						if (k == 11544) {
							isIR = true;
						}
						if (k >= 11546 && k <= 11550) {
							isIR = true;
						}
						if (k == 11553) {
							isIR = true;
						}
						if (k >= 11558 && k <= 11559) {
							isIR = true;
						}
						if (k == 11562) {
							isIR = true;
						}
						if (k >= 11564 && k <= 11566) {
							isIR = true;
						}
						if (k >= 11568 && k <= 11581) {
							isIR = true;
						}
						if (k == 11585) {
							isIR = true;
						}
						if (k == 11587) {
							isIR = true;
						}
						if (k >= 11590 && k <= 11606) {
							isIR = true;
						}
						if (k >= 11608 && k <= 11609) {
							isIR = true;
						}
						if (k >= 11611 && k <= 11628) {
							isIR = true;
						}
						if (k >= 11630 && k <= 11633) {
							isIR = true;
						}
						if (k == 11636) {
							isIR = true;
						}
						if (k == 11638) {
							isIR = true;
						}
						if (k == 11640) {
							isIR = true;
						}
						if (k == 11642) {
							isIR = true;
						}
						if (k >= 11651 && k <= 11652) {
							isIR = true;
						}
						if (k == 11654) {
							isIR = true;
						}
						if (k >= 11656 && k <= 11660) {
							isIR = true;
						}
						if (k == 11663) {
							isIR = true;
						}
						if (k >= 11665 && k <= 11666) {
							isIR = true;
						}
						if (k == 11669) {
							isIR = true;
						}
						if (k == 11671) {
							isIR = true;
						}
						if (k == 11675) {
							isIR = true;
						}
						if (k >= 11678 && k <= 11680) {
							isIR = true;
						}
						if (k == 11682) {
							isIR = true;
						}
						if (k >= 11684 && k <= 11693) {
							isIR = true;
						}
						if (k >= 11695 && k <= 11696) {
							isIR = true;
						}
						if (k == 11698) {
							isIR = true;
						}
						if (k == 11701) {
							isIR = true;
						}
						if (k >= 11703 && k <= 11711) {
							isIR = true;
						}
						if (k >= 11714 && k <= 11720) {
							isIR = true;
						}
						if (k == 11722) {
							isIR = true;
						}
						if (k >= 11725 && k <= 11729) {
							isIR = true;
						}
						if (k >= 11731 && k <= 11733) {
							isIR = true;
						}
						if (k == 11735) {
							isIR = true;
						}
						if (k >= 11737 && k <= 11743) {
							isIR = true;
						}
						if (k >= 11746 && k <= 11749) {
							isIR = true;
						}
						if (k >= 11751 && k <= 11753) {
							isIR = true;
						}
						if (k >= 11755 && k <= 11759) {
							isIR = true;
						}
						if (k == 11762) {
							isIR = true;
						}
						if (k >= 11764 && k <= 11766) {
							isIR = true;
						}
						if (k == 3436) {
							isIR = true;
						}
						if (k == 11446) {
							isIR = true;
						}
						if (k == 11450) {
							isIR = true;
						}
						if (k == 11455) {
							isIR = true;
						}
						if (k == 11457) {
							isIR = true;
						}
						if (k == 11467) {
							isIR = true;
						}
						if (k == 11476) {
							isIR = true;
						}
						if (k == 11479) {
							isIR = true;
						}
						if (k == 11486) {
							isIR = true;
						}
						if (k == 11491) {
							isIR = true;
						}
						if (k == 11496) {
							isIR = true;
						}
						if (k == 11506) {
							isIR = true;
						}
						if (k == 11509) {
							isIR = true;
						}
						if (k == 11515) {
							isIR = true;
						}
						if (k == 11519) {
							isIR = true;
						}
						if (k == 11528) {
							isIR = true;
						}
						if (k == 11539) {
							isIR = true;
						}
						if (k == 11543) {
							isIR = true;
						}
						if (k >= 11551 && k <= 11552) {
							isIR = true;
						}
						if (k == 11554) {
							isIR = true;
						}
						if (k >= 11556 && k <= 11557) {
							isIR = true;
						}
						if (k == 11560) {
							isIR = true;
						}
						if (k == 11563) {
							isIR = true;
						}
						if (k >= 11582 && k <= 11584) {
							isIR = true;
						}
						if (k == 11586) {
							isIR = true;
						}
						if (k == 11589) {
							isIR = true;
						}
						if (k == 11595) {
							isIR = true;
						}
						if (k == 11607) {
							isIR = true;
						}
						if (k == 11610) {
							isIR = true;
						}
						if (k >= 11634 && k <= 11635) {
							isIR = true;
						}
						if (k == 11637) {
							isIR = true;
						}
						if (k == 11639) {
							isIR = true;
						}
						if (k == 11641) {
							isIR = true;
						}
						if (k >= 11643 && k <= 11645) {
							isIR = true;
						}
						if (k >= 11647 && k <= 11648) {
							isIR = true;
						}
						if (k == 11664) {
							isIR = true;
						}
						if (k == 11667) {
							isIR = true;
						}
						if (k == 11670) {
							isIR = true;
						}
						if (k >= 11673 && k <= 11674) {
							isIR = true;
						}
						if (k == 11676) {
							isIR = true;
						}
						if (k == 11681) {
							isIR = true;
						}
						if (k == 11694) {
							isIR = true;
						}
						if (k == 11697) {
							isIR = true;
						}
						if (k >= 11699 && k <= 11700) {
							isIR = true;
						}
						if (k == 11702) {
							isIR = true;
						}
						if (k >= 11712 && k <= 11713) {
							isIR = true;
						}
						if (k >= 11723 && k <= 11724) {
							isIR = true;
						}
						if (k == 11730) {
							isIR = true;
						}
						if (k == 11734) {
							isIR = true;
						}
						if (k == 11736) {
							isIR = true;
						}
						if (k >= 11744 && k <= 11745) {
							isIR = true;
						}
						if (k == 11750) {
							isIR = true;
						}
						if (k == 11760) {
							isIR = true;
						}
						if (k >= 11767 && k <= 11769) {
							isIR = true;
						}
						if (k >= 11771 && k <= 11772) {
							isIR = true;
						}
						if (k >= 11774 && k <= 11786) {
							isIR = true;
						}
						if (k >= 11788 && k <= 11794) {
							isIR = true;
						}
						if (k >= 11796 && k <= 11798) {
							isIR = true;
						}
						if (k >= 11800 && k <= 11805) {
							isIR = true;
						}
						if (k >= 11807 && k <= 11810) {
							isIR = true;
						}
						if (k >= 11812 && k <= 11814) {
							isIR = true;
						}
						if (k >= 11817 && k <= 11829) {
							isIR = true;
						}
						if (k >= 11833 && k <= 11835) {
							isIR = true;
						}
						if (k >= 11838 && k <= 11839) {
							isIR = true;
						}
						if (k >= 11841 && k <= 11843) {
							isIR = true;
						}
						if (k == 11846) {
							isIR = true;
						}
						if (k == 11849) {
							isIR = true;
						}
						if (k >= 11851 && k <= 11852) {
							isIR = true;
						}
						if (k >= 11854 && k <= 11856) {
							isIR = true;
						}
						if (k >= 11859 && k <= 11860) {
							isIR = true;
						}
						if (k == 11863) {
							isIR = true;
						}
						if (k >= 11865 && k <= 11866) {
							isIR = true;
						}
						if (k == 12487) {
							isIR = true;
						}
						if (k == 12491) {
							isIR = true;
						}
						if (k == 208 || k == 4521) {
							isIR = true;
						}
						// Only a matching code grants premium and records "offline"; otherwise the
						// status entry and premium flag are left as they were.
						if (isIR) {
							PrintHand.setPremium(true);
							editor.putString(VendorChecks.regionStatusKey, "offline");
						}
						// The callback finishes with OK whether or not a code matched.
						Result result = Result.OK;
						result.setType(ResultType.OK);
						if (callback != null) {
							try {
								callback.finish(result);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						callback = null;
						if (handler != null) {
							// success is false here, so the handler receives 1 when no code
							// matched and 0 when premium was granted.
							if (success || !isIR) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						}
						handler = null;
					}
				} else {
					clearLicense();
					editor.remove(VendorChecks.regionStatusKey);
				}
				editor.commit();
			}
			// Reached only if no earlier offline branch has already set the callback to null.
			if (callback != null) {
				try {
					callback.serverCheck();
				} catch (RemoteException e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
			
		    // license check
			Pair<Integer, String> result = new ActivationCodeChecker(PrintHand.getContext()).checkPhLicense(key);
			// A null result is reported as ERROR_LICENSE_CHECK with an empty message, and the
			// handler receives message 1.
			if (result != null) {
				int code = result.first;
				String message = result.second;
				// 100 is the only success code. The returned message is stored as "device_id" with
				// an asynchronous apply, the callback gets OK and the handler gets 0. Any other
				// code, say 403, reaches the callback as ERROR_LICENSE_CHECK with message "403"
				// and the handler as what=1, arg1=403.
				if (code == 100) {
					PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
							.edit()
							.putString("device_id", message)
							.apply();
					if (callback != null) {
						try {
							Result r = Result.OK;
							r.setType(ResultType.OK);
							callback.finish(r);
						} catch (RemoteException e) {
							CrashReporter.report(e);
							e.printStackTrace();
						}
					}
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				} else {
					if (callback != null) {
						try {
							Result r = Result.LICENSE_ERROR;
							ResultType resultType = ResultType.ERROR_LICENSE_CHECK;
							resultType.setMessage(String.valueOf(code));
							r.setType(resultType);
							callback.finish(r);
						} catch (RemoteException e) {
							CrashReporter.report(e);
							e.printStackTrace();
						}
					}
					if (handler != null) {
						// what=1 marks failure, and arg1 carries the checker's numeric code.
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = code;
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				}
			} else {
				if (callback != null) {
					try {
						Result r = Result.LICENSE_ERROR;
						ResultType resultType = ResultType.ERROR_LICENSE_CHECK;
						resultType.setMessage("");
						r.setType(resultType);
						callback.finish(r);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			}
		}

		/**
		 * Turns premium off in memory and synchronously removes the stored flag whose key is
		 * "premium" followed by the package name. It uses its own editor, committed apart from the
		 * caller's pending status edit.
		 */
		private void clearLicense() {
			PrintHand.setPremium(false);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("premium" + PrintHand.getContext().getPackageName());
			editor.commit();
		}
	}

}
