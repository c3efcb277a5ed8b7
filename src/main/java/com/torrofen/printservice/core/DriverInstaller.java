/*
 * Finds printer driver handlers for a connection type, lists the models they support, and makes
 * sure each handler's native driver pack is unpacked on the device before it is used.
 * listHandlersFor returns an ordered list of handler objects built once in the constructor, and
 * getDrivers, findDriver and getDriverTree all walk that list. findDriver, installQuietly and the
 * ensureInstalled chain end in installOrUpdate, which compares the version saved in the shared
 * preferences with the handler's version. When an install is needed, downloadArchive takes the zip
 * from app assets or else from the mirror list, and extractArchive unpacks it and records the new
 * version.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.PowerManager;

import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.AppResources;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Selectable;
import com.torrofen.printservice.core.backends.AbleDriverProvider;
import com.torrofen.printservice.core.backends.BrotherHbpDriverProvider;
import com.torrofen.printservice.core.backends.BrotherPjmwDriverProvider;
import com.torrofen.printservice.core.backends.BusinessDriverProvider;
import com.torrofen.printservice.core.backends.CanonIvecDriverProvider;
import com.torrofen.printservice.core.backends.CanonLbpDriverProvider;
import com.torrofen.printservice.core.backends.CloudDriverProvider;
import com.torrofen.printservice.core.backends.DatamaxDriverProvider;
import com.torrofen.printservice.core.backends.DriverMatcher;
import com.torrofen.printservice.core.backends.EpsonEscposDriverProvider;
import com.torrofen.printservice.core.backends.EscprDriverProvider;
import com.torrofen.printservice.core.backends.EscposDriverProvider;
import com.torrofen.printservice.core.backends.FujitsuDriverProvider;
import com.torrofen.printservice.core.backends.GutenprintDriverProvider;
import com.torrofen.printservice.core.backends.GwpDriverProvider;
import com.torrofen.printservice.core.backends.HplipDriverProvider;
import com.torrofen.printservice.core.backends.HpSprocketDriverProvider;
import com.torrofen.printservice.core.backends.KodakOplDriverFactory;
import com.torrofen.printservice.core.backends.N5DriverProvider;
import com.torrofen.printservice.core.backends.OkiDriverProvider;
import com.torrofen.printservice.core.backends.PhClientDriverFactory;
import com.torrofen.printservice.core.backends.PlanonPrintStikDriverFactory;
import com.torrofen.printservice.core.backends.PrtMptDriverFactory;
import com.torrofen.printservice.core.backends.RegoDriverFactory;
import com.torrofen.printservice.core.backends.RicohDriverFactory;
import com.torrofen.printservice.core.backends.SaneLib;
import com.torrofen.printservice.core.backends.SplixDriverSupport;
import com.torrofen.printservice.core.backends.SprtDriverSupport;
import com.torrofen.printservice.core.backends.StarMicronicsDriverSupport;
import com.torrofen.printservice.core.backends.TscDriverSupport;
import com.torrofen.printservice.core.backends.UrfDriverProvider;
import com.torrofen.printservice.core.backends.WoosimDriverProvider;
import com.torrofen.printservice.core.backends.ZebraDriverProvider;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBusiness;
import com.torrofen.printservice.core.transporttype.TransportTypeCloud;
import com.torrofen.printservice.core.transporttype.TransportTypePHClient;
import com.torrofen.printservice.core.transporttype.TransportTypeTeamprinter;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.DriverItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DriverInstaller {
	
	/**
	 * Mirrors are tried in array order. Each failed attempt moves to the next one, and after the
	 * last one the loop starts again from the first.
	 */
	private static final String[] LIBPACK_URLS = new String[] {
		"https://www.mirror-one.example/android/libpacks/",
		"https://www.mirror-two.example/android/libpacks/"
	};
	
	private Context appContext;
	/**
	 * Holds installed pack versions. extractArchive writes model[1] under the key model[0], and
	 * installOrUpdate reads back the version stored under the handler's resource path.
	 */
	private SharedPreferences prefs;
	/**
	 * Stays empty until downloadArchive builds an archive name containing "_sane_"; from then on
	 * it keeps the most recent such name.
	 */
	private String saneArchiveName = "";

	public String getSaneArchiveName() {
		return saneArchiveName;
	}

	/**
	 * Every handler is built here once with the application context, and the same instances are
	 * reused by every later call, so any state a handler keeps lasts as long as this installer.
	 */
	public DriverInstaller(Context appContext, SharedPreferences prefs) {

		brotherPjmwProvider = new BrotherPjmwDriverProvider(appContext);

		brotherHbpProvider = new BrotherHbpDriverProvider(appContext);

		canonIvecProvider = new CanonIvecDriverProvider(appContext);

		urfProvider = new UrfDriverProvider(appContext);

		kodakOplProvider = new KodakOplDriverFactory(appContext);

		escprProvider = new EscprDriverProvider(appContext);

		gutenprintProvider = new GutenprintDriverProvider(appContext);

		cloudHandler = new CloudDriverProvider(appContext);
		
		phClientHandler = new PhClientDriverFactory(appContext);
		
		planonPrintStikProvider = new PlanonPrintStikDriverFactory(appContext);
		
		prtMptProvider = new PrtMptDriverFactory(appContext);

		sprtProvider = new SprtDriverSupport(appContext);
		
		ableProvider = new AbleDriverProvider(appContext);
		
		okiProvider = new OkiDriverProvider(appContext);
		
		zebraProvider = new ZebraDriverProvider(appContext);
		
		datamaxProvider = new DatamaxDriverProvider(appContext);
		
		gwpProvider = new GwpDriverProvider(appContext);

		teamprinterHandler = new BusinessDriverProvider(appContext);

		tscProvider = new TscDriverSupport(appContext);

		epsonEscposProvider = new EpsonEscposDriverProvider(appContext);

		splixProvider = new SplixDriverSupport(appContext);

		n5Provider = new N5DriverProvider(appContext);
		
		woosimProvider = new WoosimDriverProvider(appContext);

		fujitsuProvider = new FujitsuDriverProvider(appContext);

		canonLbpProvider = new CanonLbpDriverProvider(appContext);

		starMicronicsProvider = new StarMicronicsDriverSupport(appContext);

		regoProvider = new RegoDriverFactory(appContext);

		ricohProvider = new RicohDriverFactory(appContext);

		escposProvider = new EscposDriverProvider(appContext);

		hplipDriverSource = new HplipDriverProvider(appContext);
		
		hpSprocketProvider = new HpSprocketDriverProvider(appContext);
		
		this.appContext = appContext;
		this.prefs = prefs;
	}

	/**
	 * Order matters: getDrivers keeps it among entries of equal priority, and findDriver returns
	 * the first handler that both builds a driver and is installed. Cloud, PHClient and business
	 * or teamprinter types each get only their own handler. Any other type, including the null
	 * passed by getPackEntries, gets hplipDriverSource alone when PrintersManager reports the
	 * fixed brand key, and the full list below otherwise.
	 */
	private List<DriverMatcher> listHandlersFor(TransportType type) {
		List<DriverMatcher> handlers = new LinkedList<DriverMatcher>();
		if (type instanceof TransportTypeCloud) {
			handlers.add(cloudHandler);
			return handlers;
		}
		if (type instanceof TransportTypePHClient) {
			handlers.add(phClientHandler);
			return handlers;
		}
		if (type instanceof TransportTypeBusiness ||
				type instanceof TransportTypeTeamprinter) {
			handlers.add(teamprinterHandler);
			return handlers;
		}
		if (PrintersManager.getBrand().equals("australian_post")) {
			handlers.add(hplipDriverSource);
		} else {
			handlers.add(brotherPjmwProvider);
			handlers.add(planonPrintStikProvider);
			handlers.add(sprtProvider);
			handlers.add(prtMptProvider);
			handlers.add(ableProvider);
			handlers.add(okiProvider);
			handlers.add(tscProvider);
			handlers.add(zebraProvider);
			handlers.add(datamaxProvider);
			handlers.add(brotherHbpProvider);
			handlers.add(canonIvecProvider);
			handlers.add(kodakOplProvider);
			handlers.add(escprProvider);
			handlers.add(hplipDriverSource);
			handlers.add(gutenprintProvider);
			handlers.add(splixProvider);
			handlers.add(urfProvider);
			handlers.add(gwpProvider);
			handlers.add(epsonEscposProvider);
			handlers.add(n5Provider);
			handlers.add(woosimProvider);
			handlers.add(fujitsuProvider);
			handlers.add(canonLbpProvider);
			handlers.add(starMicronicsProvider);
			handlers.add(regoProvider);
			handlers.add(ricohProvider);
			handlers.add(hpSprocketProvider);
			handlers.add(escposProvider);
		}
		return handlers;
	}

	/**
	 * The driver packs the handlers are installed from, each as "pack|version|executable";
	 * handlers with built-in code ("internal") or without a pack of their own are left out.
	 */
	public List<String> getPackEntries() {
		List<String> entries = new ArrayList<String>();
		for (DriverMatcher handler : listHandlersFor(null)) {
			String pack = handler.getResourcePath();
			String executable = handler.getDriverId();
			// A pack name must start with "drv_" to count, and handlers with no resource path or
			// no driver id are skipped as well.
			if (pack == null || !pack.startsWith("drv_") || executable == null || executable.contains("internal")) {
				continue;
			}
			String entry = pack + "|" + handler.getVersion() + "|" + executable;
			// When several handlers share a pack, the same triple is kept once, at the position of
			// the first such handler.
			if (!entries.contains(entry)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Merges each handler's matches for the printer, dropping null entries and any entry equal to
	 * one already collected, then sorts the result by selection state.
	 */
	public List<Selectable> getDrivers(TransportType type, Printer printer) {
		List<DriverMatcher> handlers = listHandlersFor(type);
		List<Selectable> probeResults = new ArrayList<Selectable>();
		for (DriverMatcher p : handlers) {
			List<PrinterInfo2> probed = p.findMatchingPrinters(printer);
			for (PrinterInfo2 info : probed) {
				if (info != null && !probeResults.contains(info)) {
					probeResults.add(info);
				}
			}
		}
		// Collections.sort is stable, so entries with the same selection state keep the handler
		// order from listHandlersFor.
		Collections.sort(probeResults, priorityComparator);
		return probeResults;
	}

	/**
	 * Orders by isSelected only. With v1 - v2 an unselected entry (0) comes before a selected one
	 * (1); for example, comparing a selected entry to an unselected one gives 1 - 0 = 1.
	 */
	Comparator<Selectable> priorityComparator = new Comparator() {

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareFlags((Selectable) obj1, (Selectable) obj2);
		}

		public int compareFlags(Selectable flag1, Selectable flag2) {
			int v1 = (flag1.isSelected() ? 1 : 0);
			int v2 = (flag2.isSelected() ? 1 : 0);
			return v1 - v2;
		}
	};

	/**
	 * Each overload below fixes one more argument on the way to installOrUpdate: checkAssets
	 * false, then appendAbi and appendPie true, then appendNumber false.
	 */
	public boolean ensureInstalled(PrinterInfo2 driver,
			boolean allowInstall, PrintCallback callback) throws Exception {
		return ensureInstalledSimple(driver.getMatcher(),
				driver.getDisplayName(), allowInstall, callback);
	}

	public boolean ensureInstalledSimple(DriverMatcher handler,
			String modelName, boolean allowInstall, PrintCallback callback)
			throws Exception {
		return ensureInstalledDefaults(handler, modelName, allowInstall,
				callback, false);
	}

	public boolean ensureInstalledDefaults(DriverMatcher handler,
			String modelName, boolean allowInstall, PrintCallback callback,
			boolean checkAssets) throws Exception {
		return ensureInstalledNoAutoUpdate(handler, modelName, allowInstall,
				callback, checkAssets, true, true);
	}

	public boolean ensureInstalledNoAutoUpdate(DriverMatcher handler,
			String modelName, boolean allowInstall, PrintCallback callback,
			boolean checkAssets, boolean appendAbi, boolean appendPie)
			throws Exception {
		return installOrUpdate(handler, modelName, allowInstall, callback,
				checkAssets, appendAbi, appendPie, false);
	}

	/**
	 * Returns true when the pack is already current, and also after an install. Returns false
	 * without doing anything when the pack is missing or outdated, allowInstall is false and no
	 * bundled asset names the pack. modelName goes on to downloadArchive, which splits it on "|"
	 * and needs at least two parts.
	 */
	public boolean installOrUpdate(DriverMatcher handler, String modelName,
			boolean allowInstall, PrintCallback callback, boolean checkAssets,
			boolean appendAbi, boolean appendPie, boolean appendNumber)
			throws Exception {
		boolean installed = false;
		String execPath = handler.getDriverId();

		// Driver ids containing "internal" need no files, so they count as installed at once.
		if (execPath.contains("internal")) {
			return true; // Do nothing for built-in binaries
		}

		String version = handler.getVersion();
		String pack = handler.getResourcePath();
		// A pack counts as installed only when the saved version equals the handler's version and
		// the executable exists under the phone directory for that pack.
		String installedVersion = prefs.getString(pack, "");
		installed = version.equals(installedVersion);
		installed = installed
				&& new File(StorageUtils.getPhoneDir(appContext, pack), execPath)
						.exists();

		boolean inAssets = false;
		// The asset folder "data" is searched for a name containing the pack string only when
		// checkAssets is false. With checkAssets true, or when listing throws IOException,
		// inAssets stays false.
		if (!checkAssets) {
			try {
				String[] list = appContext.getAssets().list("data");
				boolean assetFound = false;
				for (int i = 0; i < list.length; i++) {
					if (list[i].contains(pack)) {
						assetFound = true;
						break;
					}
				}
				inAssets = assetFound;
			} catch (IOException e) {
			}
		}

		// Example: the pack is outdated, allowInstall is false, and an asset whose name contains
		// the pack is bundled. The early return is skipped and the archive is installed anyway.
		if (installed || (!allowInstall && !inAssets)) {
			return installed;
		}

		// Any failure in download or extraction propagates as an exception, so reaching the next
		// line means the pack was written and its version recorded.
		downloadArchive(modelName, appendAbi, appendPie, appendNumber, execPath,
				version, callback);

		return true;
	}

	/**
	 * Tries handlers in order and passes over any handler whose createDriverFromModel returns null
	 * or whose pack is not installed. Each attempt gets a new transport from
	 * type.createTransport(), so type must not be null.
	 */
	public Driver findDriver(TransportType type, Printer printer,
			PrintCallback callback) {
		List<DriverMatcher> handlers = listHandlersFor(type);
		Driver driver = null;
		for (DriverMatcher handler : handlers) {
			driver = handler.createDriverFromModel(printer.drv_name,
					printer.drv_readable_name, type.createTransport());
			if (driver == null) {
				continue;
			}
			boolean install = true;
			try {
				// allowInstall is false here, so this succeeds only for a current pack or one
				// whose name appears among the bundled assets. An exception counts as not
				// installed, and the loop moves on to the next handler.
				install = ensureInstalledSimple(handler, printer.drv_name,
						false, callback);
			} catch (Exception e) {
				install = false;
			}
			if (install) {
				return driver;
			}
		}
		return null;
	}

	/**
	 * Uses the SaneLib key as the model name, with checkAssets true (no asset scan), appendPie
	 * false and appendNumber true, so the archive name can carry "_64" but never "_pie". A handler
	 * that is not a SaneLib, or any install error, makes it return false instead of throwing.
	 */
	public boolean installQuietly(DriverMatcher handler, boolean allowInstall,
			PrintCallback callback) {
		boolean installed = false;
		try {
			installed = installOrUpdate(handler,
					((SaneLib) handler).getKey(), allowInstall, callback,
					true, true, false, true);
		} catch (Exception e) {
		}
		return installed;
	}

	/**
	 * Collects every handler's models into a TreeMap keyed by lower-case label. The output is
	 * therefore sorted without regard to case, and labels that differ only in case collapse into
	 * one entry. It then walks the sorted keys once, keeping a stack of open groups at most three
	 * deep.
	 */
	public List<DriverItem> getDriverTree(TransportType type) {
		List<DriverMatcher> handlers = listHandlersFor(type);
		TreeMap<String, Selectable> printersM = new TreeMap<String, Selectable>();
		List<PrinterInfo2> probeResults = new ArrayList<PrinterInfo2>();
		for (DriverMatcher p : handlers) {
			probeResults.clear();
			probeResults = p.listAllPrinters();
			for (PrinterInfo2 info : probeResults) {
				// When two handlers give the same label and their manufacturer names are equal,
				// the later entry simply replaces the earlier one.
				Selectable previous = printersM.put(info.label.toLowerCase(), info);
				if (previous != null) {
					PrinterInfo2 previousInfo = (PrinterInfo2) previous;
					// Same model name from different manufacturers: qualify both names
					if (!info.getMatcher().getManufacturerName()
							.equals(previousInfo.getMatcher().getManufacturerName())) {
						{
							// Example: two makers both list "Model X". The first entry is re-keyed
							// as "model x (maker a)" and the second, removed from the plain key,
							// as "model x (maker b)", so nothing is left under "model x".
							previousInfo.label = previousInfo.label + " ("
									+ previousInfo.getMatcher().getManufacturerName()
									+ ")";
							printersM.put(previousInfo.label.toLowerCase(), previous);
						}
						{
							Selectable removed = printersM.remove(info.label.toLowerCase());
							PrinterInfo2 removedInfo = (PrinterInfo2) removed;
							removedInfo.label = removedInfo.label + " ("
									+ removedInfo.getMatcher().getManufacturerName()
									+ ")";
							printersM.put(removedInfo.label.toLowerCase(), removed);
						}
					}
				}
			}
		}
		Vector<DriverItem> result = new Vector<DriverItem>();
		List<DriverItem> parenthesis = new ArrayList<DriverItem>();
		// parenthesis is the stack of open groups, outermost first. parethensisSize is the index
		// of the innermost group, or -1 when no group is open.
		for (String element : printersM.keySet()) {
			DriverItem item = new DriverItem(
					printersM.get(element).getLabel(),
					false, printersM.get(element));
			int parethensisSize = parenthesis.size() - 1;
			// Close the open groups whose name is not a prefix of this model
			label: while (parethensisSize >= 0) {
				String parStr = parenthesis.get(parethensisSize).title.toLowerCase();
				// A group stays open only while the key starts with its title followed by a space
				// or a hyphen. For example, "laser 10" does not keep "laser 1" open, because the
				// next character is "0".
				if (!(element.startsWith(parStr) && (element
						.startsWith(parStr + " ") || element
						.startsWith(parStr + "-")))) {
					DriverItem removed = parenthesis.remove(parethensisSize);
					// A closing group with exactly one child takes over that child's title, value,
					// group flag and children, so the single item shows without a wrapper. The
					// outermost group is never collapsed this way, because parenthesis is already
					// empty once it is removed.
					if (removed.children.size() == 1) {
						if (parenthesis.size() > 0) {
							DriverItem previous = removed.children
									.elementAt(0);
							removed.value = previous.value;
							removed.title = previous.title;
							removed.isGroup = previous.isGroup;
							removed.children = previous.children;
						}
					}
					parethensisSize = parenthesis.size() - 1;
				} else
					break label;
			}
			// Open up to three levels of groups from the words of the model name
			if (parethensisSize < 2) {
				// The first word, up to the first space, names the top-level group. A title with
				// no space after its first character opens no group and is added at the current
				// level.
				int firstSpace = item.title.indexOf(" ");
				if (firstSpace > 0) {
					DriverItem group;
					if (parethensisSize < 0) {
						group = new DriverItem(item.title.substring(0,
								firstSpace).trim(), true, null);
						// A top-level leaf (children null) whose title equals the new group's
						// name, ignoring case, is moved into that group. For example, a leaf
						// "Acme" followed by "Acme 100" ends up inside the group "Acme".
						if (result.size() > 0) {
							DriverItem last = result
									.lastElement();
							if (last.children == null) {
								if (last.title.equalsIgnoreCase(group.title)) {
									group.children.add(result.remove(result.size() - 1));
								}
							}
						}
						result.add(group);
						parenthesis.add(group);
					} else {
						group = parenthesis.get(0);
					}
					// The second split point is the next space, or failing that the next hyphen.
					// It is not used when it starts a " (" manufacturer suffix, so "Model X
					// (maker)" gets no second-level group named "Model X".
					int index = item.title.indexOf(" ", firstSpace + 1);
					if (index < 0) {
						index = item.title.indexOf("-", firstSpace + 1);
					}
					int bracket = item.title.indexOf(" (", firstSpace + 1);
					if ((index > 0) && (index != bracket)) {
						DriverItem group2;
						if (parethensisSize < 1) {
							group2 = new DriverItem(item.title
									.substring(0, index).trim(), true, null);
							if (group.children.size() > 0) {
								DriverItem last = group.children
										.lastElement();
								if (last.children == null) {
									if (last.title.equalsIgnoreCase(group2.title)) {
										group2.children.add(group.children.remove(group.children
												.size() - 1));
									}
								}
								// After any merge, a previous sibling that is a group holding
								// exactly one child is replaced by that child.
								if (last.children != null) {
									if (last.children.size() == 1) {
										group.children.set(group.children.size() - 1,
												last.children.get(0));
									}
								}
							}
							group.children.add(group2);
							parenthesis.add(group2);
						} else {
							group2 = parenthesis.get(1);
						}
						int space;
						// A third level opens at the next space after the second split point,
						// again unless that space starts a " (" suffix; no deeper level is ever
						// made.
						if (((space = item.title.indexOf(
								" ", index + 1)) > 0)
								&& (space != item.title.indexOf(
										" (", index + 1))) {
							DriverItem group3 = new DriverItem(item.title
									.substring(0, space).trim(), true, null);
							if (group2.children.size() > 0) {
								DriverItem last = group2.children
										.lastElement();
								if (last.children == null) {
									if (last.title.equalsIgnoreCase(group3.title)) {
										group3.children.add(group2.children.remove(group2.children
												.size() - 1));
									}
								}
								if (last.children != null) {
									if (last.children.size() == 1) {
										group2.children.set(group2.children.size() - 1,
												last.children.get(0));
									}
								}
							}
							group2.children.add(group3);
							parenthesis.add(group3);
						}
					}
				}
				// Recomputed because groups may have been opened above. The item then goes into
				// the innermost open group, or at top level when none is open.
				parethensisSize = parenthesis.size() - 1;
			}
			if (parethensisSize < 0) {
				result.add(item);
			} else {
				parenthesis.get(parethensisSize).children.add(item);
			}
		}
		return result;
	}

	/**
	 * The handler fields are assigned only in the constructor.
	 */
	private BrotherPjmwDriverProvider brotherPjmwProvider;
	private BrotherHbpDriverProvider brotherHbpProvider;
	private UrfDriverProvider urfProvider;
	private EscprDriverProvider escprProvider;
	private GutenprintDriverProvider gutenprintProvider;
	private CloudDriverProvider cloudHandler;
	private PhClientDriverFactory phClientHandler;
	private PlanonPrintStikDriverFactory planonPrintStikProvider;
	private PrtMptDriverFactory prtMptProvider;
	private SprtDriverSupport sprtProvider;
	private AbleDriverProvider ableProvider;
	private ZebraDriverProvider zebraProvider;
	private DatamaxDriverProvider datamaxProvider;
	private GwpDriverProvider gwpProvider;
	private BusinessDriverProvider teamprinterHandler;
	private TscDriverSupport tscProvider;
	private WoosimDriverProvider woosimProvider;
	private CanonLbpDriverProvider canonLbpProvider;
	private StarMicronicsDriverSupport starMicronicsProvider;
	private EscposDriverProvider escposProvider;
	private HpSprocketDriverProvider hpSprocketProvider;

	private KodakOplDriverFactory kodakOplProvider;
	private FujitsuDriverProvider fujitsuProvider;
	private HplipDriverProvider hplipDriverSource;

	private OkiDriverProvider okiProvider;

	private EpsonEscposDriverProvider epsonEscposProvider;

	private SplixDriverSupport splixProvider;

	private N5DriverProvider n5Provider;

	private RicohDriverFactory ricohProvider;

	private CanonIvecDriverProvider canonIvecProvider;

	private RegoDriverFactory regoProvider;

	/**
	 * Delegates to the matcher that produced this entry.
	 */
	public Driver createDriver(PrinterInfo2 driver, TransportBase transport) {
		return driver.getMatcher().createDriver(driver, transport);
	}

	/**
	 * Builds the archive name from a modelName of the form "pack|version". Dots and hyphens in the
	 * version become underscores, and with appendAbi the suffix from getAbiSuffix is added. For
	 * example, "drv_a|1.2-3" on a device whose suffix is "arm_pie" gives
	 * "drv_a_1_2_3_arm_pie.zip".
	 */
	private void downloadArchive(String modelName, boolean appendAbi,
			boolean appendPie, boolean appendNumber, String execPath,
			String version, PrintCallback callback) throws Exception {
		String[] model = modelName.split("\\|");
		String archiveName = model[0]
				+ "_"
				+ model[1].replaceAll("\\.", "_")
						.replaceAll("\\-", "_")
				+ (appendAbi ? "_"
						+ getAbiSuffix(appContext, appendPie, appendNumber)
						: "") + ".zip";

		if (archiveName.contains("_sane_")) {
			saneArchiveName = archiveName;
		}

		// A zip under assets/data is used first; the network is used only when opening it throws
		// FileNotFoundException.
		AssetManager assetManager = appContext.getAssets();
		String archivePath = "data/" + archiveName;

		try {
			AssetFileDescriptor afd = assetManager.openFd(archivePath);
			try {
				afd.getFileDescriptor();
				// The asset's declared length lets ProgressInputStream report percentages.
				extractArchive(
						modelName,
						execPath,
						new ProgressInputStream(new BufferedInputStream(afd
								.createInputStream(), 4096), (int) afd
								.getLength(), callback));
			} finally {
				afd.close();
			}
		} catch (FileNotFoundException e) {
			if (!DeviceInfo.isNetworkAvailable(appContext)) {
				throw new Exception("no connection");
			}
			// A partial wake lock keeps the CPU running through download and extraction. It is
			// released in the finally block even when extraction fails.
			PowerManager.WakeLock wakeLock = ((PowerManager) appContext
					.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"PrintService");
			wakeLock.acquire();
			HttpTransportBase connection = null;
			int urlNumber = 0;
			int retryCount = 0;
			try {
				// Each round tries every mirror in order, and after the last mirror up to three
				// more rounds follow with a 500 ms pause, so at most 2 × 4 = 8 requests are made.
				// A non-success response on the last attempt ends in the server-unavailable
				// exception, and an IOException on the last attempt is rethrown.
				do {
					try {
						// Close the connection of the previous attempt
						if (connection != null) {
							connection.closeConnection();
						}
						connection = HttpTransportBase
								.createTransport(appContext);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setTimeout(30000);
						connection.addHeader("Connection", "close");
						connection.get(LIBPACK_URLS[urlNumber] + archiveName);

						connection.logResponse();
						int contentLength = connection.getResponseLength();

						InputStream inputStream = connection
								.getResponseStream();

						if (connection.isSuccess()) {
							extractArchive(
									modelName,
									execPath,
									new ProgressInputStream(inputStream,
											contentLength, callback));
							// The return still runs the finally block, which closes the connection
							// only after extraction has read the whole stream.
							return;
						}

						if (urlNumber < LIBPACK_URLS.length - 1) {
							urlNumber++;
						} else if (retryCount < 3) {
							retryCount++;
							urlNumber = 0;
							Thread.sleep(500L);
						} else {
							throw new Exception(
									appContext
											.getString(AppResources.StringIds.error_server_unavailable));
						}
					} catch (IOException e2) {
						if (urlNumber < LIBPACK_URLS.length - 1) {
							urlNumber++;
						} else if (retryCount < 3) {
							retryCount++;
							Thread.sleep(500L);
							urlNumber = 0;
						} else {
							throw e2;
						}
					}
				} while (true);
			} finally {
				if (connection != null) {
					connection.closeConnection();
				}
				if (wakeLock != null) {
					try {
						wakeLock.release();
					} catch (Exception e2) {
						PrintersManager.reportException(e2);
						throw e2;
					}
				}
			}
		}
	}

	/**
	 * Unpacks only entries under "phone/" and "sdcard/", into the phone and sdcard folders for the
	 * pack model[0]. Any other entry, including a name like "phonebook/x" that lacks the slash, is
	 * skipped. The version is saved only after every entry and the permission step succeed, so a
	 * failed run leaves the old version in place and installOrUpdate tries again next time.
	 */
	private void extractArchive(String modelName, String execPath,
			InputStream inputStream) throws Exception {
		String[] model = modelName.split("\\|");
		ZipInputStream reader = new ZipInputStream(inputStream);

		File phoneDir = StorageUtils.getPhoneDir(appContext, model[0]);
		File sdcardDir = StorageUtils.getSdcardDir(appContext, model[0]);

		byte[] buf = new byte[4096];
		ZipEntry entry;
		while ((entry = reader.getNextEntry()) != null) {
			String entryName = entry.getName();
			File targetFile;
			if (entryName.startsWith("phone")) {
				entryName = entryName.substring("phone".length());
				if (!entryName.startsWith("/")) {
					continue;
				}
				targetFile = new File(phoneDir, entryName.substring(1));
				// Entries whose canonical path leaves the target folder, such as "phone/../x", are
				// skipped.
				if (!isInsideDir(phoneDir, targetFile)) {
					continue;
				}
			} else if (entryName.startsWith("sdcard")) {
				entryName = entryName.substring("sdcard".length());
				if (!entryName.startsWith("/")) {
					continue;
				}
				targetFile = new File(sdcardDir, entryName.substring(1));
				if (!isInsideDir(sdcardDir, targetFile)) {
					continue;
				}
			} else {
				continue;
			}

			// A file whose modification time already equals the entry's time is treated as
			// unchanged. The time stamped at the end of each pass of this loop is what lets later
			// runs skip it.
			if (targetFile.exists()
					&& targetFile.lastModified() == entry.getTime()) {
				continue;
			}

			if (entry.isDirectory()) {
				if (!targetFile.exists() && !targetFile.mkdirs()) {
					throw new Exception("Can't make directory "
							+ targetFile.getAbsolutePath());
				}
			} else {
				// A false result from StorageUtils.extractEntry is treated as a truncated archive.
				if (!StorageUtils.extractEntry(reader, entry, targetFile, buf)) {
					throw new Exception("Unexpected end of archive");
				}
			}
			targetFile.setLastModified(entry.getTime());
		}

		// An empty execPath skips the permission step. File.setExecutable is looked up by
		// reflection, and when it is absent or returns false, android.os.FileUtils.setPermissions
		// is called with a fixed mode instead. Any failure there propagates to the caller.
		if (execPath.length() > 0) {
			boolean done = false;
			File execFile = new File(phoneDir, execPath);
			try {
				Method m = execFile.getClass().getMethod("setExecutable",
						boolean.class);
				done = (Boolean) m.invoke(execFile, true);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw e;
			}
			if (!done) {
				try {
					Class<?> clazz = Class.forName("android.os.FileUtils");
					Method m = clazz.getMethod("setPermissions", String.class,
							Integer.TYPE, Integer.TYPE, Integer.TYPE);

					m.invoke(null, execFile.getAbsolutePath(), 0100777, -1, -1);
				} catch (Exception e) {
					throw e;
				}
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the version is stored before the method returns.
		editor.putString(model[0], model[1]);
		editor.commit();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
	 * the separator to the base keeps a sibling such as "/data/drv_ab" from counting as inside
	 * "/data/drv_a".
	 */
	private static boolean isInsideDir(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Reads Build.CPU_ABI by reflection and falls back to "arm" when the field is missing, null or
	 * unreadable. Only errors other than a missing field are reported.
	 */
	public static String getCpuAbi() {
		String cpuAbi;
		try {
			Field CPU_ABI = Build.class.getField("CPU_ABI");
			cpuAbi = (String) CPU_ABI.get(null);
			if (cpuAbi != null) {
				return cpuAbi;
			}
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		return "arm";
	}

	/**
	 * Example: a CPU ABI of "arm64-v8a", with appendNumber and appendPie on a device at SDK 21 or
	 * newer, gives "arm", then "arm_64", then "arm_64_pie". A name containing neither "arm" nor
	 * "mips" maps to "x86".
	 */
	public static String getAbiSuffix(Context context, boolean appendPie,
			boolean appendNumber) {
		String cpuAbi = "arm";

		String model = Build.MODEL;
		String name = getCpuAbi();
		if (name.toLowerCase().indexOf("arm") < 0) {
			cpuAbi = "mips";
			if (name.toLowerCase().indexOf("mips") < 0) {
				cpuAbi = "x86";
			}
		}
		if (appendNumber) {
			// "64" must appear after the first character, so "x86_64" gives "x86_64".
			if (name.indexOf("64") > 0)
				cpuAbi += "_64";
		}
		// These device models always use "arm", which also drops any "_64" added above.
		if ("VAP430".equals(model) || "NSZ-GS7/GX70".equals(model)
				|| "NX008HI".equals(model) || "NX008HD8".equals(model)
				|| "NX008HD8G".equals(model) || "PMP5580C".equals(model) || "PMP5770D".equals(model)) {
			cpuAbi = "arm";
		}
		try {
			if (appendPie) {
				// SDK_INT is read by reflection; a missing field is ignored and adds no suffix.
				Field sdk_int_field = Build.VERSION.class.getField("SDK_INT");
				int rel = sdk_int_field.getInt(null);
				if (rel >= 21) {
					cpuAbi += "_pie";
				}
			}
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		try {
			PackageManager pm = context.getPackageManager();
			Class<?> packageManagerClass = PackageManager.class;
			Method hasSystemFeatureMethod = packageManagerClass.getMethod(
					"hasSystemFeature", new Class[] { String.class });
			// On devices that report this feature string, the suffix gets a "gtv_" prefix, for
			// example "gtv_arm_pie".
			if ((Boolean) hasSystemFeatureMethod.invoke(pm,
					new Object[] { "com.google.android.tv" })) {
				cpuAbi = "gtv_" + cpuAbi;
			}
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		return cpuAbi;
	}

	/**
	 * Produces the form "Android_PrintService_<package>_<versionName>"; the version part is empty
	 * when the package lookup fails.
	 */
	public String getUserAgent() {
		return "Android_PrintService_"
				+ appContext.getApplicationInfo().packageName + "_"
				+ getAppVersion();
	}

	private String getAppVersion() {
		String version = "";
		try {
			PackageManager manager = appContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(appContext
					.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		return version;
	}

	/**
	 * Counts the bytes passing through and reports whole percentages of totalLength to the
	 * callback, only when the value changes. A totalLength of -1 turns reporting off.
	 */
	private class ProgressInputStream extends BufferedInputStream {
		private int totalLength;
		private int bytesRead;
		private int lastPercent;
		private PrintCallback progressListener;

		public ProgressInputStream(InputStream inputStream, int totalLength,
				PrintCallback progressListener) throws IOException {
			super(inputStream, 4096);
			this.totalLength = totalLength;
			this.bytesRead = 0;
			this.lastPercent = 0;
			this.progressListener = progressListener;
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				bytesRead++;
				reportProgress();
			}
			return result;
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Routed through the three-argument read, which does the counting.
			return read(b, 0, b.length);
		}

		@Override
		public int read(byte[] b, int offset, int length) throws IOException {
			int result = super.read(b, offset, length);
			bytesRead += result;
			reportProgress();
			return result;
		}

		private void reportProgress() {
			if (totalLength == -1) {
				return;
			}
			// The product is computed as a long so large archives do not overflow; 30,000,000
			// bytes × 100 is already past the int range. Example: 500 of 2,000 bytes gives 25.
			int progress = (int) (bytesRead * 100L / totalLength);
			if (progress != lastPercent) {
				lastPercent = progress;
				progressListener.onProgress(progress);
			}
		}

	}
}
