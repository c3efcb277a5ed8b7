/*
 * Static helpers for the app: lookup tables from source, printer-type and test-page keys to
 * labels, string ids and drawable ids, plus discovery of storage volumes, checks of network,
 * Wi-Fi, Bluetooth and Ethernet state, and formatting of sizes, times, styled text and pixel
 * sizes. The tables are filled once by the static initializer and read by key afterwards.
 * getVolumes tries the platform storage manager through reflection, then a mount-table scan
 * cross-checked against vold.fstab, and finally a fixed default, so it always returns at least one
 * volume. Mutable shared state is limited to the lazily cached density and two default-preference
 * entries: the cached internet-access flag and the trusted-server list.
 */
package com.torrofen.printhand.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.happy2print.premium.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PrintUtils {

	/**
	 * Screen density, left at zero until dpToPx first reads it from the system display metrics;
	 * zero means not yet loaded.
	 */
	public static float density;
	/**
	 * Source key to a fixed English label, independent of locale; it also holds keys such as text,
	 * html, email and test that have no entry in the title and icon tables.
	 */
	public static final Map<String, String> sourceLabels = IntegerMapFactory.newMap();
	/**
	 * Source key to a string resource id for its button title; permission_denied appears here but
	 * in neither other source table.
	 */
	public static final Map<String, Integer> sourceTitleIds;
	/**
	 * Source key to a drawable id; facebook and fb_albums share one icon.
	 */
	public static final Map<String, Integer> sourceIconIds;
	/**
	 * Printer-type key to a string resource id; myprinters reuses the same title as spot.
	 */
	public static final Map<String, Integer> printerTypeTitleIds;
	/**
	 * Labels keyed by a separate set of names: images rather than gallery, calllog rather than
	 * call_log, and both k2render and pdf map to Files.
	 */
	public static final Map<String, String> testPageLabels;
    
	static {
		sourceLabels.put("gallery", "Images");
		sourceLabels.put("files", "Files");
		sourceLabels.put("web_pages", "Web pages");
		sourceLabels.put("google_docs", "Google Drive");
		sourceLabels.put("messages", "Messages");
		sourceLabels.put("gmail", "Gmail");
		sourceLabels.put("emails", "Email");
		sourceLabels.put("contacts", "Contacts");
		sourceLabels.put("calendar", "Calendar");
		sourceLabels.put("call_log", "Call log");
		sourceLabels.put("last_printed", "last_printed");
		sourceLabels.put("facebook", "Facebook");
		sourceLabels.put("box", "Box");
		sourceLabels.put("fb_albums", "Facebook albums");
		sourceLabels.put("dropbox", "Dropbox");
		sourceLabels.put("sugarsync", "SugarSync");
		sourceLabels.put("skydrive", "SkyDrive");
		sourceLabels.put("evernote", "Evernote");
		sourceLabels.put("adobe", "Adobe");
		sourceLabels.put("scan", "Scan");
		sourceLabels.put("text", "Text");
		sourceLabels.put("html", "HTML");
		sourceLabels.put("email", "Email");
		sourceLabels.put("test", "Test page");

		sourceTitleIds = IntegerMapFactory.newMap();
		// altGalleryTitle is read only once, during class initialization, so changing it later
		// does not change this entry.
		sourceTitleIds.put("gallery", PrintHand.altGalleryTitle ? R.string.btn_picture_gallery : R.string.btn_gallery);
		sourceTitleIds.put("files", R.string.btn_files);
		sourceTitleIds.put("permission_denied", R.string.permission_required);
		sourceTitleIds.put("web_pages", R.string.btn_web_pages);
		sourceTitleIds.put("google_docs", R.string.btn_google_drive);
		sourceTitleIds.put("messages", R.string.btn_messages);
		sourceTitleIds.put("gmail", R.string.btn_gmail);
		sourceTitleIds.put("emails", R.string.btn_emails);
		sourceTitleIds.put("contacts", R.string.btn_contacts);
		sourceTitleIds.put("calendar", R.string.btn_calendar);
		sourceTitleIds.put("call_log", R.string.btn_call_log);
		sourceTitleIds.put("last_printed", R.string.btn_last_printed);
		sourceTitleIds.put("facebook", R.string.btn_facebook);
		sourceTitleIds.put("box", R.string.btn_box);
		sourceTitleIds.put("fb_albums", R.string.btn_fb_albums);
		sourceTitleIds.put("dropbox", R.string.btn_dropbox);
		sourceTitleIds.put("sugarsync", R.string.btn_sugarsync);
		sourceTitleIds.put("skydrive", R.string.btn_skydrive);
		sourceTitleIds.put("evernote", R.string.btn_evernote);
		sourceTitleIds.put("adobe", R.string.btn_adobe);
		sourceTitleIds.put("scan", R.string.btn_scan);

		sourceIconIds = IntegerMapFactory.newMap();
		sourceIconIds.put("gallery", R.drawable.icon_gallery);
		sourceIconIds.put("files", R.drawable.icon_files);
		sourceIconIds.put("web_pages", R.drawable.icon_web_pages);
		sourceIconIds.put("google_docs", R.drawable.icon_google_drive);
		sourceIconIds.put("messages", R.drawable.icon_messages);
		sourceIconIds.put("gmail", R.drawable.icon_emails);
		sourceIconIds.put("emails", R.drawable.icon_all_emails);
		sourceIconIds.put("contacts", R.drawable.icon_contacts);
		sourceIconIds.put("calendar", R.drawable.icon_calendar);
		sourceIconIds.put("call_log", R.drawable.icon_call_log);
		sourceIconIds.put("last_printed", R.drawable.icon_last_printed);
		sourceIconIds.put("facebook", R.drawable.icon_facebook);
		sourceIconIds.put("box", R.drawable.icon_box);
		sourceIconIds.put("fb_albums", R.drawable.icon_facebook);
		sourceIconIds.put("dropbox", R.drawable.icon_dropbox);
		sourceIconIds.put("sugarsync", R.drawable.icon_sugarsync);
		sourceIconIds.put("skydrive", R.drawable.icon_skydrive);
		sourceIconIds.put("evernote", R.drawable.icon_evernote);
		sourceIconIds.put("adobe", R.drawable.icon_creative);
		sourceIconIds.put("scan", R.drawable.icon_scan);

		printerTypeTitleIds = IntegerMapFactory.newMap();
		printerTypeTitleIds.put("wifi", R.string.prnt_wifi);
		printerTypeTitleIds.put("scanwifi", R.string.scan_wifi);
		printerTypeTitleIds.put("bluetooth", R.string.prnt_bluetooth);
		printerTypeTitleIds.put("wifidirect", R.string.prnt_wifidirect);
		printerTypeTitleIds.put("cloud", R.string.prnt_cloud);
		printerTypeTitleIds.put("recent", R.string.prnt_recent);
		printerTypeTitleIds.put("smb", R.string.prnt_smb);
		printerTypeTitleIds.put("usb", R.string.prnt_usb);
		printerTypeTitleIds.put("business", R.string.prnt_business);
		printerTypeTitleIds.put("spot", R.string.prnt_spot);
		printerTypeTitleIds.put("spot_console", R.string.prnt_spot_console);
		printerTypeTitleIds.put("myprinters", R.string.prnt_spot);
        
		testPageLabels = IntegerMapFactory.newMap();
		testPageLabels.put("testpage", "Test page");
		testPageLabels.put("images", "Images");
		testPageLabels.put("k2render", "Files");
		testPageLabels.put("pdf", "Files");
		testPageLabels.put("web_pages", "Web pages");
		testPageLabels.put("google_docs", "Google Drive");
		testPageLabels.put("messages", "Messages");
		testPageLabels.put("gmail", "Gmail");
		testPageLabels.put("emails", "Email");
		testPageLabels.put("contacts", "Contacts");
		testPageLabels.put("calendar", "Calendar");
		testPageLabels.put("calllog", "Call log");
		testPageLabels.put("box", "Box");
		testPageLabels.put("dropbox", "Dropbox");
		testPageLabels.put("sugarsync", "SugarSync");
		testPageLabels.put("skydrive", "SkyDrive");
		testPageLabels.put("evernote", "Evernote");
		testPageLabels.put("adobe", "Adobe");
	}

	/**
	 * Splits at the last slash, e.g. "/docs/a.pdf" gives parent "/docs" and name "a.pdf"; "a.pdf"
	 * gives parent null and name "a.pdf"; "/a.pdf" gives parent "" and name "a.pdf"; null input
	 * gives both null.
	 */
	public static String[] splitPath(String filename) {
		String parent = null;
		String name = null;
		if (filename != null) {
			int pos = filename.lastIndexOf('/');
			if (pos >= 0) {
				name = filename.substring(pos + 1);
				parent = filename.substring(0, pos);
			} else {
				name = filename;
			}
		}
		// Any parent containing "cache" anywhere, such as "/data/cache/tmp", is reported as an
		// empty parent rather than its real path.
		if (parent != null && parent.indexOf("cache") >=0)
			parent = "";
		return new String[] { parent, name };
	}

	/**
	 * Integer division truncates each step: 500 gives "500b", 2048 gives "2kb", 3145728 gives kb
	 * 3072 and so "3Mb"; exactly 1048576 gives kb 1024, which is not above 1024, so "1024kb".
	 */
	public static String formatSize(long size) {
		long kb =  size / 1024;

		return (kb == 0) ? size + "b" : (kb > 1024) ? kb / 1024 + "Mb" : kb + "kb";
	}

	public static String formatDateTime(long timeInMillis, Context context) {
		return DateUtils.formatDateTime(context, timeInMillis, 64);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text and for
	 * values outside int range, so each of these yields 0.
	 */
	public static int parseIntOrZero(String v) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Builds the volume list in stages; each later stage runs only when nothing has been added
	 * yet, and the final fallback guarantees the list is never empty.
	 */
	public static ArrayList<Volume> getVolumes(final Context context) {
		final ArrayList<Volume> roots = ListFactory.newArrayList();

		boolean hasTV = false;
		try {
			// hasSystemFeature is looked up by reflection. If the lookup fails, hasTV stays false
			// and the storage-manager stage still runs; a true result skips that stage entirely.
			Method method = PackageManager.class.getMethod("hasSystemFeature", String.class);
			Object manager = context.getPackageManager();
			hasTV = (Boolean) method.invoke(manager, "com.google.android.tv");
		} catch (NoSuchMethodException e){
		} catch (Exception e){
			e.printStackTrace();
			CrashReporter.report(e);
		}

		if (!hasTV) {
			try {
				Object manager = context.getSystemService(Context.STORAGE_SERVICE);
				if (manager != null) {

					// getVolumeList and getVolumeState are not part of the public API, so they are
					// reached by reflection; if either is absent, the NoSuchMethodException catch
					// skips this stage silently.
					Method getVolumeList = manager.getClass().getMethod("getVolumeList");
					Method getVolumeState = manager.getClass().getMethod("getVolumeState",String.class);

					Object[] getVolumeList_ret = (Object[]) getVolumeList.invoke(manager);

					int countExtSD = 0;

					for (int i = 0; i < getVolumeList_ret.length; i++) {
						Class storageVolumeClazz = getVolumeList_ret[i].getClass();
						Method getPath = storageVolumeClazz.getMethod("getPath");
						String path = (String) getPath.invoke(getVolumeList_ret[i]); 

						String name = null;

						// Tries the description method that takes a Context first and falls back
						// to the one with no argument; if neither exists, the exception leaves the
						// whole loop.
						try {
							Method getDescription = storageVolumeClazz.getMethod("getDescription", Context.class);
							name = (String) getDescription.invoke(getVolumeList_ret[i],context);
						} catch (NoSuchMethodException e){
							Method getDescription = storageVolumeClazz.getMethod("getDescription");
							name = (String) getDescription.invoke(getVolumeList_ret[i]);
						}

						String status = (String) getVolumeState.invoke(manager,path);

						// Accepts states such as "mounted" or "mounted_ro", but rejects
						// "unmounted" even though it also contains "mounted".
						if (status != null && status.indexOf("mounted") >= 0 && status.indexOf("unmounted") < 0) {
							if (name == null) {
								if (path.contains("/storage/emulated/0")) {
									name = context.getResources().getString(R.string.label_internal_storage);
								} else if (path.contains("/mnt/sd")){
									// The first matching card gets the bare label, later ones get
									// " 1", " 2" and so on, because the counter is read before it
									// is incremented.
									name = context.getResources().getString(R.string.label_external_storage) + (countExtSD > 0 ? " " + countExtSD : "");
									countExtSD++;
								}
							}

							try {
								// USB volumes may expose their only partition as a "part0" subfolder
								if ((name.toLowerCase().indexOf("usb") >= 0 || path.toLowerCase().indexOf("usb") >= 0)) {
									String pathToPart = path+"/part0";
									// Redirects to part0 only when the volume root holds exactly
									// one entry and that part0 exists as a directory; any
									// exception here is reported and the volume is still added
									// with its original path.
									if (new File(pathToPart).isDirectory() && new File(path).list().length == 1) {
										path = pathToPart;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								CrashReporter.report(e);
							}

							roots.add(new Volume(name, path));
						}
					}
				}
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			} 
		}

		// Fixed paths are added only on a qnx runtime, and each only when it exists, is a
		// directory and is readable.
		if("qnx".equals(System.getProperty("os.name"))) {
			File internal = new File("/accounts/1000/shared");
			if (internal.exists() && internal.isDirectory() && internal.canRead())
				roots.add(new Volume("Internal Storage", internal.getAbsolutePath()));
			File external = new File("/accounts/1000/removable/sdcard");
			if (external.exists() && external.isDirectory() && external.canRead())
				roots.add(new Volume("SD Card", external.getAbsolutePath()));
		}

		if (VendorChecks.isBenq()) {
			String tmp = "!!! 11 roots.size() " + roots.size();
			System.out.println(tmp);
			sendLog(context, tmp);
		}

		// Fallback stage. vold.fstab lines are collected first into info, without blanks or
		// comments, because the reader thread below matches mount points against them.
		if (roots.size() == 0) {
			final ArrayList<String> info = ListFactory.newArrayList();
			try {
				File vold = new File("/etc/vold.fstab");
				if (!vold.exists()) vold = new File("/system/etc/vold.fstab");
				if (vold.exists()) {
					DataInputStream dis = new DataInputStream(new FileInputStream(vold));
					String line = null;
					// DataInputStream.readLine converts each byte to a char, which is enough for
					// the ASCII content of fstab and mount output.
					while ((line = dis.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("#")) info.add(line);
					}
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
	
			try {
				File mountBin = new File("/bin/mount");	
				if (!mountBin.exists()) mountBin = new File("/system/bin/mount");

				if (mountBin.exists()) {
					// The command output is drained on a separate thread while this thread waits
					// for the process to exit; the reader adds to roots directly.
					final Process process = Runtime.getRuntime().exec(mountBin.getAbsolutePath());
					// Parse the mount table output and name each user-accessible mount point
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								DataInputStream dis = new DataInputStream(process.getInputStream());
								String line = null;
								int internal = 0;
								int sdcard = 0;
								int usb = 0;
								int external = 0;
								while ((line = dis.readLine()) != null) {
									// Keeps only device mounts whose options carry both a user id
									// and a group id; the second space-separated token is taken as
									// the mount point.
									if (line.startsWith("/dev") && (line.indexOf("uid=") > 0 || line.indexOf("user_id=") > 0) && (line.indexOf("gid=") > 0 || line.indexOf("group_id=") > 0)) {
										String[] s = line.split(" ");
										String name = null;
										String path = s[1];

										// Naming is tried in order: the primary external storage
										// path gets the internal label, then a vold entry with
										// mmc_host whose third token equals the path gets the SD
										// card label, then usb anywhere in the line, otherwise the
										// external label. Each kind keeps its own counter for the
										// suffix.
										if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
											name = context.getResources().getString(R.string.label_internal_storage) + (internal > 0 ? " " + internal : "");
											internal++;
										}
										if (VendorChecks.isBenq()) {
											String tmp = "!!! 11 name " + name + "; path " + path;
											System.out.println(tmp);
											sendLog(context, tmp);
										}
										if (name == null) {
											for (int i=0; i<info.size(); i++) {
												String data = info.get(i);
												if (data.indexOf("mmc_host") > 0) {
													s = data.split(" ");
													if (s.length > 2 && s[2].equals(path)) {
														name = context.getResources().getString(R.string.label_sd_card) + (sdcard > 0 ? " " + sdcard : "");
														sdcard++;
														break;
													}
												}
											}
										}
										if (VendorChecks.isBenq()) {
											String tmp = "!!! 12 name " + name + "; path " + path;
											System.out.println(tmp);
											sendLog(context, tmp);
										}
										if (name == null) {
											if (line.toLowerCase().indexOf("usb") >= 0) {
												name = context.getResources().getString(R.string.label_usb_storage) + (usb > 0 ? " " + usb : "");
												usb++;
											} else {
												name = context.getResources().getString(R.string.label_external_storage) + (external > 0 ? " " + external : "");
												external++;
											}
										}
										if (VendorChecks.isBenq()) {
											String tmp = "!!! 13 name " + name + "; path " + path;
											System.out.println(tmp);
											sendLog(context, tmp);
										}
										// Mount points that this process cannot read are named but
										// never added.
										if (new File(path).canRead()) {
											roots.add(new Volume(name, path));
										}
									}
								}
								dis.close();
							} catch (Exception e) {
								e.printStackTrace();
								CrashReporter.report(e);
							}
						}
					};
					t.start();
					// After the process exits, the loop spins until the reader thread has
					// finished, so roots is complete before the count check below.
					process.waitFor();
					while (t.isAlive()) Thread.yield();
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}

		if (VendorChecks.isBenq()) {
			String tmp = "!!! 22 roots.size() " + roots.size();
			System.out.println(tmp);
			sendLog(context, tmp);
		}

        // Last resort: one SD card entry at /sdcard, added without checking whether that path
        // exists.
        if (roots.size() == 0) {
            roots.add(new Volume(context.getResources().getString(R.string.label_sd_card), "/sdcard"));
        }

		return roots;
	}

	/**
	 * Fire-and-forget: posts the message as a form field from a new thread with a 15000 ms
	 * timeout, and returns at once. Failures are only printed, never reported or retried.
	 */
	public static void sendLog (final Context context, final String message) {
		try {
			new Thread() {
				@Override
				public void run() {
					try {
						HttpTransportBase t = HttpTransportBase.createTransport(context);
						t.setTimeout(15000);
						t.addFormParam("message", message);
						t.post("https://service.example/php/writelog.php");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isWifiConnected(Context context) {
		return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
	}


    /**
     * Returns false when there is no connectivity service or no info for that network type,
     * instead of throwing.
     */
    private static boolean isNetworkTypeConnected(Context context, int networkType) {
        NetworkInfo info = null;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
            info = connectivity.getNetworkInfo(networkType);

        return (info == null) ? false : info.isConnected();
    }

	public static boolean isMobileConnected(Context context) {
		return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * A stored status of "online" under the vendor means the server no longer accepts this
	 * build's licence.
	 */
	public static boolean isLicenseInvalid(Context context) {
		// The preference key is the vendor string itself; a missing key reads as null, so the
		// method returns false.
		return "online".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(PrintHand.getVendor(), null));
	}

	public static boolean isBluetoothEnabled (Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Requires both a supplicant state other than UNINITIALIZED and a connected Wi-Fi network;
	 * being associated alone is not enough.
	 */
	public static boolean isWifiAssociated(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return SupplicantState.UNINITIALIZED != wifiInfo.getSupplicantState() && isWifiConnected(context);

	}

	public static boolean isWifiOn(Context context) {
		boolean wifiEnabled = false;

		String softwareIdentifier = PrintHand.getVendor();

		// Only this one vendor identifier bypasses WifiManager; every other vendor reads the real
		// Wi-Fi enabled flag.
		if (softwareIdentifier.equals("denovix")) {
			// Wi-Fi is always treated as enabled for this build
			wifiEnabled = true;
		} else {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiEnabled = wifiManager.isWifiEnabled();
		}

		return wifiEnabled;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, so with several
	 * active interfaces the pick depends on that order. It falls back to the loopback string when
	 * none is found or enumeration fails.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "127.0.0.1";
	}
    
    /**
     * Uses the application context held by PrintHand rather than a caller context, and returns the
     * region part of the configuration locale, which may be an empty string.
     */
    public static String getCountryCode() {
        Resources resources = PrintHand.getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        return configuration.locale.getCountry();
    }
    
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conman.getActiveNetworkInfo();

        // Counts a network that is still connecting as active.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * A stored true is returned without any request. Otherwise a GET is sent only when a network
     * is active, and its result, true or false, is saved for later calls.
     */
    public static boolean hasInternetAccess(Context context) {

        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasInternetAccess = settings.getBoolean("active_internet_connection", false);

        if (!hasInternetAccess && hasActiveNetwork(context)) {
            HttpTransportBase t = null;
            try {
                t = HttpTransportBase.createTransport(context);
                t.get("http://www.vendor.example");

                hasInternetAccess = t.isSuccess();

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("active_internet_connection", hasInternetAccess);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (t != null)
                    t.closeConnection();
            }
        }
        return hasInternetAccess;
    }

	public static boolean isEthernetConnected(Context context) {
		// On API levels with an Ethernet type this checks the active network; on older levels it
		// defers to PrintersManager.
		if (ApiLevels.supportsEthernetType()) {
            ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = conMan.getActiveNetworkInfo();

			// Under that vendor check every network is scanned and any Ethernet network returns
			// true. If none matches, netInfo is left holding the last scanned entry, so the final
			// check returns false unless the list was empty.
			if (VendorChecks.isBenq()) {
				Network[] networks = conMan.getAllNetworks();
				for (int i = 0; i < networks.length; i++) {
					netInfo = conMan.getNetworkInfo(networks[i]);
					if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						return true;
					}
				}
			}
            return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        } else {
            return PrintersManager.isEthernetConnected();
        }
	}

	/**
	 * isWifiApEnabled is a hidden method reached by reflection; any failure, including its
	 * absence, yields false.
	 */
	public static boolean isWifiApEnabled(Context context) {
		boolean isApEnabled = false;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			isApEnabled = (Boolean) method.invoke(manager);
		} catch (Exception e) { }
		return isApEnabled;
	}

	/**
	 * Styles the text between the first two occurrences of template and removes both markers. For
	 * "Tap **here** now" with "**", the prefix ends at 6 and the suffix starts at 10, so "here" is
	 * styled and the result is "Tap here now". Without a second marker the input is returned
	 * unchanged, and only the first pair is handled.
	 */
	public static CharSequence applySpans(CharSequence sequence, String template, CharacterStyle ... spans) {
		CharSequence text = sequence;
		int prefixEndAt = template.length() + sequence.toString().indexOf(template);
		int suffixAt = sequence.toString().indexOf(template, prefixEndAt);
		if (suffixAt > -1) {
			text = new SpannableStringBuilder(sequence);
			for (CharacterStyle span : spans) {
				((SpannableStringBuilder) text).setSpan(span, prefixEndAt, suffixAt, 0);
			}
			((SpannableStringBuilder) text).delete(suffixAt, suffixAt + template.length());
			((SpannableStringBuilder) text).delete(prefixEndAt - template.length(), prefixEndAt);
		}
		return text;
	}

	/**
	 * Rounds rather than truncates: with density 2.0, 1.5 dp gives 3 px, and with density 1.5, 1
	 * dp gives 2 px because 1.5 rounds up.
	 */
	public static int dpToPx(double dp) {
        if(density == 0) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        return (int) Math.round(density * dp);
    }

	/**
	 * Copies in 1024-byte chunks until end of stream. A read or write error is thrown to the
	 * caller, and neither stream is closed here.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024]; 
		int len; 
		while ((len = in.read(buf, 0, 1024)) != -1) { 
			out.write(buf, 0, len); 
		}

	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
    
    /**
     * Uses the modification time stored for classes.dex in the installed package archive. The
     * pattern gives the day of year, optionally followed by the unpadded hour (1 to 24) and
     * minute, e.g. day 45 at 09:05 gives "45" or "45.95". The result is "0" on any failure.
     */
    public static String getBuildDate(Context context) {
        String buildDate = "0";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            java.text.DateFormat df = new SimpleDateFormat(PrintHand.showBuildTime ? "D.km" : "D");
            buildDate = df.format(new Date(time));
            zf.close();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.report(e);
        }
        return buildDate;
    }
    
    /**
     * The date part follows the locale date format from PrintHand's context, while the 24-hour
     * choice comes from the context passed in; the time part uses 12-hour form with an AM/PM
     * marker otherwise.
     */
    public static String formatTimeStamp(Context context, long timeInMillis) {
        String dateFormat;
		SimpleDateFormat simpleDateFormat;
		if (android.text.format.DateFormat.is24HourFormat(context)) {
			dateFormat = "HH:mm:ss";
			simpleDateFormat = new SimpleDateFormat(dateFormat);
		} else {
			dateFormat = "hh:mm:ss a";
			simpleDateFormat = new SimpleDateFormat(dateFormat);
		}

		java.text.DateFormat dateFormatLocale = android.text.format.DateFormat.getDateFormat(PrintHand.getContext());
		Date date = new Date(timeInMillis);
		String stringDate = dateFormatLocale.format(date);
		stringDate += " " + simpleDateFormat.format(date);
		return stringDate;
    }

	/**
	 * Older API levels store the list as one space-separated string and require an exact token
	 * match; newer ones store a string set. Both default to no trusted servers when nothing is
	 * stored.
	 */
	public static boolean isTrustedServer(String server) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		boolean result = false;

		if (!ApiLevels.supportsStringSets()) {
			String servers = preferences.getString("trustedServers", "");
			String[] list = servers.split(" ");
			result = false;
			for (int i = 0; i < list.length; i++) {
				if (list[i].equals(server)) {
					result = true;
					break;
				}
			}
		} else {
			Set<String> servers = preferences.getStringSet("trustedServers", new HashSet<String>());
			result = servers.contains(server);
		}
		return result;
	}

	/**
	 * Returns false when the API level gate fails or the availability call throws; a thrown
	 * exception is reported rather than passed to the caller.
	 */
	public static boolean isPlayServicesAvailable(Context context){
		boolean result = false;

		if (ApiLevels.supportsPlayServices()) {
			try {
				int code = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

				// 0 means the services are available
				if (code == 0) {
					result = true;
				} 
			} catch(Exception ex) {
				CrashReporter.report(ex);
				ex.printStackTrace();
			}
		}
		return result;
	}
    
}
