package com.torrofen.printservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingGroup;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;
import com.torrofen.printhandutils.settings.SettingsManager;
import com.torrofen.printhandutils.settings.SettingsResolver;
import com.torrofen.printservice.core.DriverInstaller;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.backends.SaneLib;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.scan.SANEDevice;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transporttype.BTTransportType;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypePDF;
import com.torrofen.printservice.core.transporttype.TransportTypeUsb;
import com.torrofen.printservice.discover.BusinessDiscovery;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.discover.DiscoverTask;
import com.torrofen.printservice.discover.PrinterDiscovery;
import com.torrofen.printservice.discover.SmbDiscovery;
import com.torrofen.printservice.discover.WifiDirectDiscovery;
import com.torrofen.printservice.util.PrinterStore;
import com.torrofen.printservice.util.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The print engine as the app sees it: finds printers (network, Bluetooth, Wi-Fi Direct, SMB,
 * cloud and business servers), matches drivers to them, sets a printer up with a driver and a
 * transport, and keeps the current and recent printers. Long work runs on threads of its own and
 * reports through the callbacks.
 *
 * One instance serves the app; its context, error handler and settings are also reachable
 * statically, for the transports and drivers.
 */
public class PrintersManager {

	private static final String TAG = "PrintersManager";

	public static Context context;

	/**
	 * The hosts whose certificates the user chose to trust: secure transports accept any
	 * certificate chain from them.
	 */
	public static final Set<String> trustOverride = Collections.synchronizedSet(new HashSet<String>());

	private static ErrorHandler errorHandler;
	private static SettingsManager config;
	private static String brand = "";
	private static String wrapperType = "";
	/**
	 * The one address network discovery asks ("discover_address"), "" for every interface's
	 * broadcast address; and whether it also asks by IPv6 multicast ("discover_ipv6").
	 */
	private static String discoverAddress = "";
	private static boolean discoverIpv6 = true;

	private final SharedPreferences preferences;
	private final DriverInstaller driverInstaller;

	private final List<Startable> startables = new ArrayList<Startable>();
	private boolean initialized = false;
	private String serviceKey;
	private String serviceSecret;

	private Printer2 currentPrinter;
	private LinkedList<Printer2> recentPrinters = new LinkedList<Printer2>();
	/**
	 * The printers the discoveries found since the last network discovery started.
	 */
	private final List<Printer2> printers = new ArrayList<Printer2>();

	private final List<DiscoverTask> discoveries = new ArrayList<DiscoverTask>();
	private BluetoothSearch bluetoothSearch;

	/**
	 * errorHandler and settings may be null; settings, when given, may change the default of any
	 * setting, and also gives the brand ("brand"), the security wrapper ("wrapper") and the
	 * discovery target ("discover_address", "discover_ipv6").
	 */
	public PrintersManager(Context appContext, ErrorHandler errorHandler, SettingsResolver settings) {
		context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
		PrintersManager.errorHandler = errorHandler;
		PrinterStore.appContext = context;
		if (settings != null) {
			brand = String.valueOf(settings.resolve("brand", brand));
			wrapperType = String.valueOf(settings.resolve("wrapper", wrapperType));
			discoverAddress = String.valueOf(settings.resolve("discover_address", discoverAddress));
			discoverIpv6 = Boolean.TRUE.equals(settings.resolve("discover_ipv6", discoverIpv6));
		}
		config = createConfig(context, settings);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		driverInstaller = new DriverInstaller(context, preferences);
		currentPrinter = PrinterStore.loadCurrentPrinter();
		recentPrinters = PrinterStore.loadRecentPrinters();
	}

	/**
	 * The engine's settings: the timeouts of discovery and transports (milliseconds) and the
	 * pause between USB writes.
	 */
	private static SettingsManager createConfig(final Context context, SettingsResolver resolver) {
		SettingGroup timeouts = new ConfigGroup(context, "timeouts", AppResources.StringIds.settings_group_timeouts);
		SettingGroup usb = new ConfigGroup(context, "usb", AppResources.StringIds.settings_group_usb);
		SettingsManager manager = new SettingsManager(new File(context.getFilesDir(), "printservice_settings.xml").getPath(),
				context.getResources(), new SettingGroup[] { timeouts, usb });
		addInt(manager, resolver, "timeout_discover", timeouts, AppResources.StringIds.setting_timeout_discover, AppResources.StringIds.setting_timeout_discover_description, 10000);
		addInt(manager, resolver, "timeout_raw", timeouts, AppResources.StringIds.setting_timeout_raw, AppResources.StringIds.setting_timeout_raw_description, 15000);
		addInt(manager, resolver, "timeout_lpd", timeouts, AppResources.StringIds.setting_timeout_lpd, AppResources.StringIds.setting_timeout_lpd_description, 15000);
		addInt(manager, resolver, "timeout_tpl", timeouts, AppResources.StringIds.setting_timeout_tpl, AppResources.StringIds.setting_timeout_tpl_description, 15000);
		addInt(manager, resolver, "timeout_wrpt", timeouts, AppResources.StringIds.setting_timeout_wrpt, AppResources.StringIds.setting_timeout_wrpt_description, 30000);
		addInt(manager, resolver, "timeout_bjnp_connect", timeouts, AppResources.StringIds.setting_timeout_bjnp_connect, AppResources.StringIds.setting_timeout_bjnp_connect_description, 10000);
		addInt(manager, resolver, "timeout_init_wifidirect_discover", timeouts, AppResources.StringIds.setting_timeout_init_wifidirect_discover, AppResources.StringIds.setting_timeout_init_wifidirect_discover_description, 30000);
		addInt(manager, resolver, "delay_usb", usb, AppResources.StringIds.setting_delay_usb, AppResources.StringIds.setting_delay_usb_description, 0);
		manager.load();
		return manager;
	}

	private static void addInt(SettingsManager manager, SettingsResolver resolver, String key, SettingGroup group, int titleId, int descriptionId, int defaultValue) {
		Object value = resolver != null ? resolver.resolve(key, defaultValue) : defaultValue;
		manager.addSetting(key, group, SettingType.INTEGER, titleId, descriptionId, value);
	}

	private static class ConfigGroup implements SettingGroup {
		private final Context context;
		private final String id;
		private final int nameId;

		ConfigGroup(Context context, String id, int nameId) {
			this.context = context;
			this.id = id;
			this.nameId = nameId;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return context.getString(nameId);
		}
	}

	public static ISettingsManager getConfig() {
		return config;
	}

	public static String getDiscoverAddress() {
		return discoverAddress;
	}

	public static String getBrand() {
		return brand;
	}

	/**
	 * "gd" when the app runs inside the Good Dynamics secure container.
	 */
	public static String getWrapperType() {
		return wrapperType;
	}

	/**
	 * Hands an unexpected failure to the app's error handler.
	 */
	public static void reportException(Throwable e) {
		if (errorHandler != null) {
			errorHandler.onError(e);
		} else {
			Log.e(TAG, "unhandled", e);
		}
	}

	/**
	 * Logs an expected failure (a network that went away, a busy socket) without reporting it.
	 */
	public static void logException(Throwable e) {
		Log.w(TAG, e);
	}

	/**
	 * Whether any network is connected.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Whether a local network (Wi-Fi or Ethernet), where network printers live, is connected.
	 */
	public static boolean isEthernetConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	/**
	 * Keeps the key the app was given for its print service account.
	 */
	public void setServiceKey(String key, String secret) {
		this.serviceKey = key;
		this.serviceSecret = secret;
	}

	/**
	 * Registers something to start once the engine is initialized; it starts at once if the
	 * engine already is.
	 */
	public void addStartable(Startable startable) {
		boolean start;
		synchronized (startables) {
			startables.add(startable);
			start = initialized;
		}
		if (start) {
			startable.start();
		}
	}

	/**
	 * Makes the current printer ready to print again: creates the driver it was set up with.
	 * callback hears onStart, onProgress while a driver pack is unpacked, and onFinish.
	 */
	public void initialize(final PrintCallback callback) {
		new Thread("printservice init") {
			@Override
			public void run() {
				callback.onStart();
				Result result = Result.OK;
				Printer2 printer = currentPrinter;
				if (printer instanceof Printer && ((Printer) printer).getDriver() == null && ((Printer) printer).drv_name != null) {
					Printer current = (Printer) printer;
					try {
						Driver driver = current.getTransportType() == null ? null
								: driverInstaller.findDriver(current.getTransportType(), current, callback);
						if (driver != null) {
							current.setDriver(driver);
						} else {
							result = Result.SETUP_ERROR;
							result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
						}
					} catch (Exception e) {
						reportException(e);
						result = driverError(e.getMessage());
					}
				}
				List<Startable> toStart;
				synchronized (startables) {
					initialized = true;
					toStart = new ArrayList<Startable>(startables);
				}
				for (Startable startable : toStart) {
					startable.start();
				}
				callback.onFinish(result);
			}
		}.start();
	}

	public Printer2 getCurrentPrinter() {
		return currentPrinter;
	}

	/**
	 * The printers used before, most recent first; the list is a copy.
	 */
	public List<Printer2> getRecentPrinters() {
		synchronized (this) {
			return new ArrayList<Printer2>(recentPrinters);
		}
	}

	public void removeRecentPrinter(Printer2 printer) {
		synchronized (this) {
			recentPrinters.remove(printer);
			PrinterStore.saveRecentPrinters(recentPrinters);
		}
	}

	/**
	 * The printers found by the discoveries since the last network discovery started.
	 */
	public List<Printer2> getPrinters() {
		synchronized (printers) {
			return new ArrayList<Printer2>(printers);
		}
	}

	/**
	 * Makes printer the current one, first among the recent printers, and stores both.
	 */
	private void setCurrentPrinter(Printer2 printer) {
		synchronized (this) {
			currentPrinter = printer;
			String id = printer.getId();
			for (int i = recentPrinters.size() - 1; i >= 0; i--) {
				Printer2 recent = recentPrinters.get(i);
				if (recent == printer || (id != null && id.equals(recent.getId()))) {
					recentPrinters.remove(i);
				}
			}
			recentPrinters.addFirst(printer);
			PrinterStore.saveCurrentPrinter(currentPrinter);
			PrinterStore.saveRecentPrinters(recentPrinters);
		}
	}

	/**
	 * Makes the print-to-PDF printer current. It has no driver: the app writes the PDF itself.
	 */
	public void selectPdfPrinter() {
		Printer printer = new Printer(11);
		printer.id.add("pdf");
		printer.title = "PDF";
		printer.model = "PDF";
		printer.description = "";
		printer.owner = new User();
		printer.owner.name = "PDF";
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		printer.setTransportType(new TransportTypePDF("pdf", "pdf://"));
		setCurrentPrinter(printer);
	}

	/**
	 * Finds the printers of the local network (see PrinterDiscovery); returns false without
	 * starting when no local network is connected.
	 */
	public boolean startDiscovery(ResultCallback callback) {
		if (!isEthernetConnected()) {
			return false;
		}
		discoverNetworkPrinters(callback);
		return true;
	}

	/**
	 * Finds Wi-Fi Direct printers.
	 */
	public boolean startAlternateDiscovery(ResultCallback callback) {
		WifiDirectDiscovery discovery = new WifiDirectDiscovery(context, config.getInt("timeout_init_wifidirect_discover"),
				new FoundPrinters(callback), null);
		startTask(discovery);
		return true;
	}

	/**
	 * Finds the printers of the local network for timeout_discover ms. callback hears onStart,
	 * onPrintersFound with every printer found so far each time one is found, and onResult.
	 */
	public void discoverNetworkPrinters(final ResultCallback callback) {
		synchronized (printers) {
			printers.clear();
		}
		final FoundPrinters found = new FoundPrinters(callback);
		PrinterDiscovery discovery = new PrinterDiscovery(context, config.getInt("timeout_discover"), "discover",
				new PrinterSelectionListener() {

					@Override
					public void onSpotSelected(String spotId) {
						callback.onStart();
					}

					@Override
					public void onPrinterSelected(Printer2 printer) {
						found.add(printer);
					}

					@Override
					public void onSpotChanged(String spot) {
						callback.onResult(Result.OK);
					}
				}, null, true, discoverIpv6);
		startTask(discovery);
	}

	/**
	 * Finds the scanners SANE reaches, through the basic scanner library that
	 * printservice/sanelibs.xml names; while that library is not installed the result is
	 * SCAN_ERROR with ERROR_LIBRARY_PACK_NOT_INSTALLED.
	 */
	public void discoverScanners(ResultCallback callback) {
		final FoundPrinters found = new FoundPrinters(callback);
		new Thread("scanner discovery") {
			@Override
			public void run() {
				found.onStart();
				Result result = Result.OK;
				try {
					SaneLib library = SaneLib.findBasicLib(context);
					if (!driverInstaller.installQuietly(library, false, null)) {
						result = Result.SCAN_ERROR;
						result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
					} else {
						SaneNative.saneInit(library.getLibDir(), context);
						int status = SaneNative.getDevices(new SaneNative.DeviceCallback() {
							@Override
							public int onDevice(int deviceStatus, SANEDevice device) {
								if (device != null) {
									found.add(SaneNative.printerFromDevice(device, null));
								}
								return 0;
							}
						});
						if (status != 0) {
							throw new SaneNative.SaneException("SANE status " + status);
						}
					}
				} catch (Exception e) {
					result = Result.SCAN_ERROR;
					ResultType type = ResultType.ERROR_SCANNING;
					type.setMessage(e.getMessage());
					result.setType(type);
				}
				found.onResult(result);
			}
		}.start();
	}

	/**
	 * Reports the printers attached to the USB host port: each device with an interface of the
	 * printer class that has a bulk endpoint to send on.
	 */
	public void discoverUsbPrinters(ResultCallback callback) {
		FoundPrinters found = new FoundPrinters(callback);
		found.onStart();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					UsbInterface usbInterface = device.getInterface(i);
					if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
						continue;
					}
					int out = -1;
					int in = -1;
					for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
						UsbEndpoint endpoint = usbInterface.getEndpoint(e);
						if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
							continue;
						}
						if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							if (out < 0) {
								out = e;
							}
						} else if (in < 0) {
							in = e;
						}
					}
					if (out >= 0) {
						found.add(toUsbPrinter(device, i, out, in));
						break;
					}
				}
			}
		}
		found.onResult(Result.OK);
	}

	private Printer toUsbPrinter(UsbDevice device, int interfaceIndex, int outIndex, int inIndex) {
		String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
		String id = device.getVendorId() + "_" + device.getProductId() + "._pdl-datastream._usb.local.";
		Printer printer = new Printer(4);
		printer.id.add(id);
		printer.title = name;
		printer.model = name;
		printer.description = device.getDeviceName();
		printer.owner = new User();
		printer.owner.name = name;
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		printer.setTransportType(new TransportTypeUsb(id, "usb://" + device.getDeviceName() + "|" + interfaceIndex + "|" + outIndex + "|" + inIndex));
		return printer;
	}

	/**
	 * Reports the paired Bluetooth printers, then the ones in range, as the adapter finds them.
	 */
	public void discoverBluetoothPrinters(ResultCallback callback) {
		stopDeviceDiscovery();
		BluetoothSearch search = new BluetoothSearch(callback);
		synchronized (this) {
			bluetoothSearch = search;
		}
		search.start();
	}

	/**
	 * Stops the network, Wi-Fi Direct, SMB, cloud and business discoveries still running.
	 */
	public void stopDiscovery() {
		List<DiscoverTask> running;
		synchronized (discoveries) {
			running = new ArrayList<DiscoverTask>(discoveries);
			discoveries.clear();
		}
		for (DiscoverTask task : running) {
			if (task.isAlive()) {
				task.destroy();
			}
		}
	}

	/**
	 * Stops the Bluetooth search.
	 */
	public void stopDeviceDiscovery() {
		BluetoothSearch search;
		synchronized (this) {
			search = bluetoothSearch;
			bluetoothSearch = null;
		}
		if (search != null) {
			search.stop();
		}
	}

	private void startTask(DiscoverTask task) {
		synchronized (discoveries) {
			for (int i = discoveries.size() - 1; i >= 0; i--) {
				if (!discoveries.get(i).isAlive()) {
					discoveries.remove(i);
				}
			}
			discoveries.add(task);
		}
		task.start();
	}

	/**
	 * Browses the SMB network from its root; the returned list steps into a server or workgroup
	 * (add) and back out (clear). callback hears the spots and printers of each level.
	 */
	public SelectionList browseSmb(ProfileCallback callback) {
		SmbDiscovery discovery = new SmbDiscovery(context, config.getInt("timeout_discover"), callback, null);
		startTask(discovery);
		return discovery;
	}

	/**
	 * Finds the Google Cloud printers of an account, or of the token an auth code gives.
	 */
	public void discoverCloudPrinters(String accountName, String authCode, IntentCallback callback) {
		startTask(new DiscoverCloud(context, config.getInt("timeout_discover"), preferences, driverInstaller.getUserAgent(),
				accountName, authCode, callback));
	}

	/**
	 * Signs in to a business print server and reports its printers.
	 */
	public void businessSignIn(String login, String password, String server, boolean secure, PrinterCallback callback) {
		startTask(new BusinessDiscovery(context, config.getInt("timeout_discover"), preferences, getClientName(), login, password,
				server, secure, callback));
	}

	/**
	 * Registers an account on a business print server; server is its address or an access code.
	 */
	public void businessSignUp(String mail, String password, String server, boolean secure, String name, String group,
			String nick, String phone, String country, String zip, String address, String state, String city,
			PrinterCallback callback, boolean insecure) {
		startTask(new BusinessDiscovery(context, config.getInt("timeout_discover"), preferences, getClientName(), name, password,
				server, secure, mail, group, nick, phone, country, zip, address, state, city, callback, insecure));
	}

	/**
	 * Asks a business print server for its parameters (registration allowed, SSL, groups), which
	 * callback gets through onParameters.
	 */
	public void requestServerParameters(String server, boolean secure, PrinterCallback callback) {
		new BusinessDiscovery(context, config.getInt("timeout_discover"), server, secure, callback);
	}

	private String getClientName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Finds the drivers for each transport type of printer. callback hears onLoad, then
	 * onGroupsLoaded with the transport types in the printer's order, each with its drivers, the
	 * specific ones before the generic ones.
	 */
	public void loadGroups(final Printer2 printer, final GroupCallback callback) {
		new Thread("load drivers") {
			@Override
			public void run() {
				callback.onLoad();
				LinkedHashMap<Group, List<Selectable>> groups = new LinkedHashMap<Group, List<Selectable>>();
				for (Group group : printer.getGroups()) {
					try {
						groups.put(group, driverInstaller.getDrivers((TransportType) group, (Printer) printer));
					} catch (Exception e) {
						reportException(e);
						groups.put(group, new ArrayList<Selectable>());
					}
				}
				callback.onGroupsLoaded(groups);
			}
		}.start();
	}

	/**
	 * Lists every driver usable over a transport type as a tree grouped by maker and series.
	 */
	public void loadDrivers(final Group transport, final ItemsCallback callback) {
		new Thread("driver tree") {
			@Override
			public void run() {
				callback.onStart();
				callback.onItemsLoaded(driverInstaller.getDriverTree((TransportType) transport));
			}
		}.start();
	}

	/**
	 * Sets printer up to print through transport with driver (a driver loadGroups listed) and
	 * makes it the current printer. A driver pack that is not installed is installed only when
	 * allowInstall is set; otherwise the result is SETUP_ERROR with
	 * ERROR_LIBRARY_PACK_NOT_INSTALLED.
	 */
	public void setupPrinter(final Printer2 printer, final Selectable driver, final Group transport, final boolean allowInstall,
			final PrintCallback callback) {
		new Thread("setup printer") {
			@Override
			public void run() {
				callback.onStart();
				callback.onFinish(setup((Printer) printer, (PrinterInfo2) driver, (TransportType) transport, allowInstall, callback));
			}
		}.start();
	}

	private Result setup(Printer printer, PrinterInfo2 driverInfo, TransportType transport, boolean allowInstall, PrintCallback callback) {
		try {
			if (!driverInstaller.ensureInstalled(driverInfo, allowInstall, callback)) {
				Result result = Result.SETUP_ERROR;
				result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
				return result;
			}
			Driver driver = driverInstaller.createDriver(driverInfo, transport.createTransport());
			if (driver == null) {
				return driverError(driverInfo.getLabel());
			}
			printer.setTransportType(transport);
			printer.setDriver(driver);
			setCurrentPrinter(printer);
			return Result.OK;
		} catch (Exception e) {
			reportException(e);
			Result result = Result.SETUP_ERROR;
			ResultType type = "no connection".equals(e.getMessage()) ? ResultType.ERROR_NO_CONNECTION : ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
			type.setMessage(e.getMessage());
			result.setType(type);
			return result;
		}
	}

	/**
	 * A setup error for a driver that could not be made, with message as its detail.
	 */
	private static Result driverError(String message) {
		Result result = Result.SETUP_ERROR;
		ResultType type = ResultType.ERROR_DRIVER;
		type.setMessage(message);
		result.setType(type);
		return result;
	}

	/**
	 * Makes a printer set up before (a recent one) current, creating its driver again if needed;
	 * with allowInstall its driver pack is installed when missing.
	 */
	public void selectPrinter(final Printer2 printer, final boolean allowInstall, final PrintCallback callback) {
		new Thread("select printer") {
			@Override
			public void run() {
				callback.onStart();
				Printer selected = (Printer) printer;
				TransportType transport = selected.getTransportType();
				Result result = Result.OK;
				try {
					if (selected.getDriver() == null && selected.drv_name != null && transport != null) {
						Driver driver = driverInstaller.findDriver(transport, selected, callback);
						if (driver != null) {
							selected.setDriver(driver);
						} else if (allowInstall) {
							result = Result.SETUP_ERROR;
							result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
							for (Selectable item : driverInstaller.getDrivers(transport, selected)) {
								PrinterInfo2 info = (PrinterInfo2) item;
								if (selected.drv_name.equals(info.getDisplayName())) {
									result = setup(selected, info, transport, true, callback);
									break;
								}
							}
						} else {
							result = Result.SETUP_ERROR;
							result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
						}
					}
				} catch (Exception e) {
					reportException(e);
					result = driverError(e.getMessage());
				}
				if (result != Result.OK) {
					callback.onFinish(result);
					return;
				}
				setCurrentPrinter(selected);
				callback.onFinish(result);
			}
		}.start();
	}

	/**
	 * The driver packs printer drivers are installed from, each as "pack|version|executable".
	 */
	public List<String> getDriverPacks() {
		return driverInstaller.getPackEntries();
	}

	/**
	 * Installs a scanner backend; blocks until it is installed. Returns whether it is.
	 */
	public boolean installScanBackend(SaneLib backend, boolean allowInstall, PrintCallback callback) {
		return driverInstaller.installQuietly(backend, allowInstall, callback);
	}

	/**
	 * Collects what the discoveries report for one callback: each printer is added to the found
	 * printers once, and the callback gets all of them each time.
	 */
	private class FoundPrinters implements ResultCallback {
		private final ResultCallback callback;

		FoundPrinters(ResultCallback callback) {
			this.callback = callback;
		}

		void add(Printer2 printer) {
			onPrintersFound(Collections.singletonList(printer));
		}

		@Override
		public void onStart() {
			callback.onStart();
		}

		@Override
		public void onPrintersFound(List<Printer2> found) {
			List<Printer2> all;
			synchronized (printers) {
				for (Printer2 printer : found) {
					if (!printers.contains(printer)) {
						printers.add(printer);
					}
				}
				all = new ArrayList<Printer2>(printers);
			}
			callback.onPrintersFound(all);
		}

		@Override
		public void onResult(Result result) {
			callback.onResult(result);
		}
	}

	/**
	 * A Bluetooth search: the paired printers first, then the adapter's scan for devices in range.
	 * A device counts as a printer when its class is imaging.
	 */
	private class BluetoothSearch extends BroadcastReceiver {
		private final FoundPrinters found;
		private BluetoothAdapter adapter;
		private boolean registered = false;

		BluetoothSearch(ResultCallback callback) {
			found = new FoundPrinters(callback);
		}

		void start() {
			found.onStart();
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = manager != null ? manager.getAdapter() : null;
			try {
				if (adapter == null || !adapter.isEnabled()) {
					Result result = Result.DISCOVER_ERROR;
					result.setType(ResultType.ERROR_BLUETOOTH);
					found.onResult(result);
					return;
				}
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					if (isPrinter(device)) {
						found.add(toPrinter(device));
					}
				}
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				context.registerReceiver(this, filter);
				registered = true;
				if (!adapter.startDiscovery()) {
					finish(Result.OK);
				}
			} catch (SecurityException e) {
				logException(e);
				finish(null);
				Result result = Result.DISCOVER_ERROR;
				ResultType type = ResultType.ERROR_BLUETOOTH;
				type.setMessage(e.getMessage());
				result.setType(type);
				found.onResult(result);
			}
		}

		void stop() {
			try {
				if (adapter != null && registered) {
					adapter.cancelDiscovery();
				}
			} catch (SecurityException e) {
				logException(e);
			}
			finish(Result.CANCEL);
		}

		private synchronized void finish(Result result) {
			if (!registered) {
				return;
			}
			registered = false;
			context.unregisterReceiver(this);
			if (result != null) {
				found.onResult(result);
			}
		}

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && isPrinter(device)) {
					Printer printer = toPrinter(device);
					synchronized (printers) {
						for (Printer2 known : printers) {
							if (printer.getId().equals(known.getId())) {
								return;
							}
						}
					}
					found.add(printer);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				finish(Result.OK);
			}
		}

		private boolean isPrinter(BluetoothDevice device) {
			BluetoothClass deviceClass = device.getBluetoothClass();
			return deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
		}

		private Printer toPrinter(BluetoothDevice device) {
			String name = device.getName() != null ? device.getName() : device.getAddress();
			String id = device.getAddress() + "._pdl-datastream._bluetooth.local.";
			Printer printer = new Printer(1);
			printer.id.add(id);
			printer.title = name;
			printer.model = name;
			printer.description = device.getAddress();
			printer.owner = new User();
			printer.owner.name = name;
			printer.online = true;
			printer.capabilities = new Hashtable<String, String>();
			printer.setTransportType(new BTTransportType(id, device.getAddress()));
			return printer;
		}
	}

}
