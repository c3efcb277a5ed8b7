/*
 * Drives one print job from an incoming Intent to the current printer. It builds a page renderer
 * for the intent's source and keeps its page size in step with the printer's printable area. It
 * checks connectivity and license state, expands a page-range string into rendered pages and sends
 * them with progress callbacks. Most outcomes reach the UI as numbered Messages on the attached
 * Handler rather than as return values. setHandler and attachContext must run before startRender,
 * and the session counts as ready only after the renderer reports its options through the listener
 * built there.
 */
package com.torrofen.printhand.printjob;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintHandService;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.rendering.Page;
import com.torrofen.printhand.rendering.RenderCallback;
import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.rendering.utils.LibraryInfo;
import com.torrofen.printhand.services.LibraryManager;
import com.torrofen.printhand.util.LibraryItem;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.AndroidVersion;
import com.torrofen.printhandutils.LibPackDownloader;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parcelable, but only the renderer, page geometry, intent, source info, page selection and flags
 * are written. context, handler and printer must be set again after unparcelling, and loaded
 * starts false.
 */
public class PrintSession implements Parcelable {
	
	/**
	 * Created lazily by startRender and reused on later calls until invalidateRenderer clears it,
	 * so the source path is set only when it is first built.
	 */
	private Page renderer;
	private Rect pageBounds;
	private ContextType contextType;
	private int pageHeight;
	private int pageWidth;
	private Context context;
	private Handler handler;
	private Intent intent;
	/**
	 * Set true only by the options listener's onChanged, and reset by startRender and
	 * invalidateRenderer. isReady and the measure step in refreshPrinter depend on it.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);
	private Printer2 printer;
	/**
	 * Fires message 1 when a render must restart. updatePageSize also calls it directly whenever
	 * the page geometry changes.
	 */
	private Page.ChangeListener renderStartCallback = new Page.ChangeListener() {
			@Override
			public void onChanged() {
				handler.sendEmptyMessage(1);
			}			
	};
	/**
	 * Fires message 2 when the renderer reports that a render has finished.
	 */
	private Page.ChangeListener renderDoneCallback = new Page.ChangeListener() {
		@Override
		public void onChanged() {
			handler.sendEmptyMessage(2);
		}			
	};
	/**
	 * Static, so one error reporter is shared by every session and by the test-page renderer, and
	 * every failure it receives goes to CrashReporter.
	 */
	private static RenderCallback renderErrorListener = new RenderCallback() {

		@Override
		public void reportError(Throwable error) {
			CrashReporter.report(error);
		}
		
	};

	private String dataSource;
	/**
	 * Stays -1 unless hasSlsPages finds a fresh pages_available value, and is passed to the UI as
	 * page_allowed.
	 */
	private int pagesAllowed = -1;
	/**
	 * Holds 1-based page numbers in send order. It is rebuilt by each buildPages call and read by
	 * the progress callbacks.
	 */
	private ArrayList<Integer> selectedPages = new ArrayList<Integer>();
	/**
	 * Read in finish, so a test page neither decrements free pages nor is reported as a normal
	 * job.
	 */
	private boolean testPage;
	/**
	 * Set by cancel and cleared by printSelection. It is ORed with the global listener's flag in
	 * isCancelled.
	 */
	private boolean cancelled;
	

	/**
	 * Keeps only the intent; context, handler, renderer and printer all stay null until they are
	 * attached or built.
	 */
	public PrintSession(Intent intent) {
		this.intent = intent;
	}
	
	public static final Creator<PrintSession> CREATOR = new Creator<PrintSession>() {
        public PrintSession createFromParcel(Parcel in) {
            return new PrintSession(in);
        }

        public PrintSession[] newArray(int size) {
            return new PrintSession[size];
        }
    };
    
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
	 * one place without the other corrupts every later value.
	 */
	private PrintSession(Parcel source) {
		renderer = source.readParcelable(Page.class.getClassLoader());
		pageHeight = source.readInt();
		pageWidth = source.readInt();
		pageBounds = source.readParcelable(Rect.class.getClassLoader());
		intent = source.readParcelable(Intent.class.getClassLoader());
		contextType = (ContextType) source.readSerializable();
		dataSource = source.readString();
		pagesAllowed = source.readInt();
		selectedPages = (ArrayList<Integer>) source.readSerializable();
		testPage = (source.readByte() != 0);
		cancelled = (source.readByte() != 0);
	}

	/**
	 * The renderer can exist after unparcelling while loaded is still false, so this stays false
	 * until startRender's listener reports success.
	 */
	public boolean isReady() {
		return (renderer != null && context != null && handler != null && loaded.get());
	}

	/**
	 * Printer types 2, 5 and 8, or a printing lock, make the printer unavailable.
	 */
	public boolean isPrinterAvailable() {
		return ((printer != null)
				&& (printer.getType() != 2)
				&& (printer.getType() != 5)
				&& (printer.getType() != 8)
				&& (!VendorChecks.isPrintingLocked()));
	}

	public boolean hasPrinter() {
		return printer != null;
	}
	
	/**
	 * Returns the printer's model string, or null with no printer selected.
	 */
	public String getPrinterName() {
		if (printer != null) {
			return printer.getModel();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the printer's address, despite the method name, or null when no printer is selected.
	 */
	public String getPrinterModel() {
		if (printer != null) {
			return printer.getAddress(); 
		} else {
			return null;
		}
	}
	
	public String getPrinterLocation() {
		if (printer != null) {
			return printer.getSpotId();
		} else {
			return null;
		}
	}
	
	public String getPrinterDriver() {
		if (printer != null) {
			return printer.getId();
		} else {
			return null;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Stores the application context for this session, but hands the renderer the context it was
	 * given and re-registers the shared error callback.
	 */
	public void attachContext(Context context) {
		this.context = context.getApplicationContext();
		
		if (renderer != null) {
			renderer.setContext(context);
			renderer.setCallback(renderErrorListener);
		}
	}

	/**
	 * Re-reads the globally selected printer. With no printer, it falls back to a 612 x 792 page
	 * whose bounds cover the whole page.
	 */
	public void refreshPrinter() {
		printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
			if (loaded.get()) {
				// Measuring needs a loaded renderer, so before load only the page size is pushed
				// and the printer's size is left alone.
				Pair<Integer, Integer> size = renderer.measure(0, 100);
				printer.setSize(size.first, size.second);
			}
			updatePageSize(
					printer.getPrintableArea().getPaperWidth(),
					printer.getPrintableArea().getPaperHeight(),
					printer.getPrintableArea().getRect());
		} else {
			updatePageSize(612, 792, new Rect(0, 0, 612, 792));
		}
	}

	/**
	 * Parses the intent, builds or reuses the renderer, syncs the page size and then starts the
	 * renderer's state load. Its results come back asynchronously through the listener. cachedInit
	 * is passed negated to applyState.
	 */
	public void startRender(boolean cachedInit) {
		loaded.set(false);
		IntentSource source = new IntentSource(context, intent);
    	source.parseIntent();
    	String path = source.getPath();
    	contextType = source.getContextType();
    	dataSource = source.getDataSource();
    	String rendererName = source.getRendererName();
    	// Builder paths come from the cache, phone and sdcard storage helpers. The source path and
    	// option store are set only on this first build.
    	if (renderer == null) {
			Page.RendererBuilder builder = new Page.RendererBuilder();
			builder
				.setType(rendererName)
				.setWorkDir(StorageUtils.getCacheDir(context, false, false).getAbsolutePath())
				.setRenderLibDir(StorageUtils.getPhoneDir(context, "lib_k2render").getAbsolutePath())
				.setRenderDataDir(StorageUtils.getSdcardDir(context, "lib_k2render").getAbsolutePath())
				.setFontsDir(StorageUtils.getSdcardDir(context, "lib_extra_fonts").getAbsolutePath());
			renderer = builder.build();
	    	renderer.setOptionStore(new PreferenceRenderOptions(rendererName));
			renderer.setSource(path);
		}
		renderer.setContext(context);
		// Listeners and the error callback are re-attached on every call because a reused or
		// unparcelled renderer may not hold them.
		renderer.setListeners(renderStartCallback, renderDoneCallback);
		renderer.setCallback(renderErrorListener);
		// Runs before applyState so the renderer already has bounds when loading begins. Because
		// loaded is false here, measure is skipped.
		refreshPrinter();
		
		Page.OptionsListener listener = new Page.OptionsListener() {
			@Override
			public void onChanged() {
				// Must be set before refreshPrinter so that refreshPrinter now measures the loaded
				// document and passes its size to the printer.
				loaded.set(true);
				refreshPrinter();
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(13);
				if ("k2render".equals(renderer.getType())) {
					logPrintUsage(0);
				}
			}

			@Override
			public void onSelected(int code) {
				handler.sendEmptyMessage(13);
				
				// Code -10 removes the installed k2render library. When several items match, the
				// last one wins. Every other code becomes message 4 with the code and renderer
				// kind in its data.
				if (code == -10) {
					LibraryManager libMgr = new LibraryManager(context);
					LibraryItem render = null;
					for (LibraryItem item : libMgr.getLibraries()) {
						if ("k2render".equals(item.getId())) {
							render = item;
						}
					}
					libMgr.remove(render, null);
					handler.sendEmptyMessage(8);
				} else {
					Bundle data = new Bundle();
					data.putBoolean("is_k2render", "k2render".equals(renderer.getType()));
					data.putInt("error", code);
					Message message = handler.obtainMessage(4);
					message.setData(data);
					handler.sendMessage(message);
					if ("k2render".equals(renderer.getType())) {
						logPrintUsage(code);
					}
				}
			}

			@Override
			public void onValuesChanged(String... args) {
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(13);
			}

			@Override
			public void onLibrariesChanged(LibraryInfo[] libraries) {
				// Splits the requested libraries into downloadable and non-downloadable ones. It
				// installs the first group, then reports the second group once installation ends,
				// whether it succeeded or failed.
				LibraryManager libMgr = new LibraryManager(context);
				final List<LibraryItem> installable = new ArrayList<LibraryItem>();
				final List<LibraryItem> failed = new ArrayList<LibraryItem>();
				for (LibraryInfo item : libraries) {
					LibraryItem libItem = libMgr.getLibrary(item);
					if (libItem.isDownloadable()) {
						installable.add(libItem);
					} else {
						failed.add(libItem);
					}
				}
				installComponents(installable, new Runnable() {
					
					@Override
					public void run() {
						if (failed.size() > 0) {
							Message message = handler.obtainMessage(6);
							boolean fontsExist = false;
							boolean renderExist = false;
							for (LibraryItem item : failed) {
								if (item.getId().equals("k2render")) {
									renderExist = true;
								}
								if (item.getId().equals("extra_fonts")) {
									fontsExist = true;
								}
							}
							// Reports "fonts" only when a fonts library failed and no render
							// library did; any other mix reports "render".
							if (fontsExist && !renderExist) {
								message.obj = "fonts";
							} else {
								message.obj = "render";
							}
							handler.sendMessage(message);
						}
						handler.sendEmptyMessage(13);
					}
					
				}, false);
			}
		};
		
		// Message 11 is sent before loading starts; the listener callbacks later send message 13.
		handler.sendEmptyMessage(11);
		renderer.applyState(listener, !cachedInit);
	}

	public void setDocumentName(String name) {
		renderer.setTitle(name);
	}

	/**
	 * Drops the renderer so the next startRender builds a new one from the intent's current path.
	 */
	public void invalidateRenderer() {
		if (renderer != null) {
			renderer.invalidate();
			renderer = null;
		}
		loaded.set(false);
	}

	public void drawPage(com.torrofen.printhand.rendering.options.Option option, int pos) {
		renderer.setOptionValue(option, pos);
	}

	/**
	 * Compares against the stored geometry, so the first call always fires the start callback:
	 * pageBounds is still null and Rect.equals(null) is false. It stores the new values even when
	 * they are unchanged.
	 */
	private void updatePageSize(int pageWidth, int pageHeight, Rect pageBounds) {
		if (pageHeight != this.pageHeight
				|| pageWidth != this.pageWidth
				|| !pageBounds.equals(this.pageBounds)) {
			renderStartCallback.onChanged();
		}
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.pageBounds = pageBounds;
		if (renderer != null) {
			renderer.setBounds(this.pageWidth, this.pageHeight, this.pageBounds);
		}
	}

	/**
	 * Matches library ids by substring. For example, with render true and fonts false, every
	 * supported-format library whose id contains "render" is queued.
	 */
	public void printFiltered(boolean fonts, boolean render, boolean force) {
		LibraryManager libMgr = new LibraryManager(context);
		List<LibraryItem> all = new ArrayList<LibraryItem>();
		for (LibraryInfo item : renderer.getSupportedFormats()) {
			all.add(libMgr.getLibrary(item));
		}
		List<LibraryItem> install = new ArrayList<LibraryItem>();
		for (LibraryItem item : all) {
			if ((render && item.getId().contains("render")) 
					|| (fonts && item.getId().contains("fonts"))) {
				install.add(item);
			}
		}
		installComponents(install, null, force);
	}

	/**
	 * Installs items one at a time in list order, each starting from the previous one's completion
	 * callback. It always sends message 11 first. With an empty list it only runs the callback.
	 */
	private void installComponents(final List<LibraryItem> items, final Runnable callback, final boolean force) {
		handler.sendEmptyMessage(11);
		final LibraryManager libMgr = new LibraryManager(context);
		if (items.size() > 0) {
			// Single-element arrays let the anonymous listener advance the position and current
			// item, since captured locals must be final.
			final int[] index = { 0 };
			final LibraryItem[] item = { items.get(index[0]) };
			libMgr.install(item[0], force, new LibPackDownloader.DownloadListener() {
				
				@Override
				public void onComplete(LibPackDownloader.DownloadResult result) {
					// A null result counts as success. When the last item succeeds, it sends 14
					// and then 13 before the callback.
					if (result == null) {
						index[0]++;
						if (index[0] < items.size()) {
							item[0] = items.get(index[0]);
							libMgr.install(item[0], force, this);
						} else {
							handler.sendEmptyMessage(14);
							handler.sendEmptyMessage(13);
							if (callback != null) {
								callback.run();
							}
						}					
					} else {
						// The first failure stops the chain, and later items are not attempted. It
						// sends 13 and then one of 15 (no space), 9 (permission denied) or 7
						// (other), and the callback still runs.
						handler.sendEmptyMessage(13);
						if (result.isNoSpace()) {
							handler.sendEmptyMessage(15);
						} else if(result.isPermissionDenied()) {
							handler.sendEmptyMessage(9);
						} else {
							handler.sendEmptyMessage(7);
						}
						if (callback != null) {
							callback.run();
						}
					}
				}
				
				@Override
				public void onProgress(int percent) {
					Message message = handler.obtainMessage(12, percent, 0);
					handler.sendMessage(message);
				}

				@Override
				public void onStart() {
				}
			});
		} else if (callback != null) {
			callback.run();
		}
	}

	public int getPageCount() {
		return renderer.getPageCount();
	}

	/**
	 * Uses the geometry stored by updatePageSize. For example, 612 / 792 gives about 0.773. Before
	 * any size is set both values are 0 and the float result is NaN.
	 */
	public float getAspectRatio() {
		return (float) pageWidth / (float) pageHeight;
	}

	/**
	 * Size comes from the print service rather than this session's page. highQ doubles both sides,
	 * so 300 x 400 becomes 600 x 800.
	 */
	public RenderedPage renderPage(int page, boolean highQ) {
		int width = ServiceLocator.getPrintService().pageWidth;
		int height = ServiceLocator.getPrintService().pageHeight;
		if (highQ) {
			width *= 2;
			height *= 2;
		}
		return renderer.render(
				page,
				width,
				height,
				100);
	}

	/**
	 * Returns a new list, so callers can change it without touching the renderer's own option
	 * list.
	 */
	public List<com.torrofen.printhand.rendering.options.Option> getRenderedPages() {
		return new ArrayList<com.torrofen.printhand.rendering.options.Option>(renderer.getOptions());
	}

	public List<Option> getPrinterList() {
		if (printer != null) {
			return printer.getOptions();
		} else {
			return new ArrayList<Option>();
		}
	}
	
	private String getDataSource() {
		return dataSource;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(renderer, flags);
		dest.writeInt(pageHeight);
		dest.writeInt(pageWidth);
		dest.writeParcelable(pageBounds, flags);
		dest.writeParcelable(intent, flags);
		dest.writeSerializable(contextType);
		dest.writeString(dataSource);
		dest.writeInt(pagesAllowed);
		dest.writeSerializable(selectedPages);
		dest.writeByte((byte) (testPage ? 1 : 0));
		dest.writeByte((byte) (cancelled ? 1 : 0));
	}

	public void cancel() {
		cancelled = true;
	}

	public void printSelection(SparseBooleanArray pageSelection) {
		cancelled = false;
		checkLicenseAndPrint(pageSelection);
	}	

	/**
	 * Does nothing when no printer is selected. If the access check fails, the runnable it passes
	 * re-enters with checkAccess false. That later call skips the check and goes straight to
	 * building and sending pages.
	 */
	public void printPages(final String range, final int duplex, final int copies, boolean checkAccess, final boolean reverse) {
		if (printer != null) {
			if ((!checkAccess) || checkPrinterAccess(printer.getType(), new Runnable() {

				@Override
				public void run() {
					printPages(range, duplex, copies, false, reverse);
				}
				
			})) {
				testPage = false;
				logPrintDataSource(false);
				Vector<PageRenderer> pages = buildPages(range, duplex, reverse);
				printer.print("PH type " + getDataSource(), pages, copies, printCallback);
			}
		}
	}
	
	/**
	 * Returns true when printing can continue now. For types 0, 3, 9 and 10 it returns false
	 * unless Wi-Fi or Ethernet is connected, even when the retry runnable has already run
	 * synchronously. Types other than those listed always pass.
	 */
	private boolean checkPrinterAccess(int state, Runnable runnable) {
		switch (state) {
		case 0:
		case 3:
		case 9:
		case 10:
			if (PrintUtils.isWifiConnected(context) || PrintUtils.isEthernetConnected(context)) {
				break;
			} else if (PrintUtils.isWifiOn(context)) {
				// When the vendor skips the Wi-Fi check, the retry runs immediately. Otherwise
				// message 28 carries the runnable in obj so the handler can run it later. Message
				// 29 means Wi-Fi is off.
				if (VendorChecks.isWifiCheckSkipped()) {
					if (runnable != null) {
						runnable.run();
					}
				} else {
					Message message = handler.obtainMessage(28, state, 0, runnable);
					handler.sendMessage(message);
				}
			} else {
				Message message = handler.obtainMessage(29, state, 0);
				handler.sendMessage(message);
			}
			return false;
		// Type 1 needs a mobile data connection and type 12 needs Wi-Fi Direct support. A failure
		// sends 30 or 31 respectively, with no retry runnable.
		case 1:
			if (!PrintUtils.isMobileConnected(context)) {
				handler.sendEmptyMessage(30);
				return false;
			}
			break;
		case 12:
			if (!AndroidVersion.supportsWifiDirect()) {
				handler.sendEmptyMessage(31);
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * Message 16 means no printer. The stored premium flag allows printing outright; otherwise
	 * hasSlsPages decides and may also set pagesAllowed. On success it only sends range info
	 * through message 20, and the actual print is started elsewhere.
	 */
	private boolean checkLicenseAndPrint(SparseBooleanArray pageSelection) {
		boolean result = true;
		if (printer == null) {
			handler.sendEmptyMessage(16);
		} else {
			// printing will work if the app is premium
			boolean premium = PreferenceManager.getDefaultSharedPreferences(
					PrintHand.getContext()).getBoolean(
					"premium" + PrintHand.getContext().getPackageName(), false);
			// Runs before the license checks, so the flag is saved even if printing is then
			// refused.
			savePremiumFlag(premium);

			// and it will work if there are some SLS pages remaining
			boolean slsAllows = premium ? true : hasSlsPages();

			// For either vendor build, a stored status other than "online" starts a new license
			// check and leaves slsAllows unchanged. A status of "online" forces slsAllows false,
			// and a missing status changes nothing.
			if (VendorChecks.isDenovix()) {
				String vendorLicenseStatus = PreferenceManager
						.getDefaultSharedPreferences(PrintHand.getContext())
						.getString(VendorChecks.vendorDenovix, null);
				if (vendorLicenseStatus != null) {
					if (!"online".equals(vendorLicenseStatus)) {
						// check failed, retry
						new ServiceLocator.LicenseCheckThread(PrintHand.getPresetKey(),
								null, null).start();
					} else {
						slsAllows = false;
					}
				}
			} else if (VendorChecks.isPartnerBuild()) {
				String vendorLicenseStatus = PreferenceManager
						.getDefaultSharedPreferences(PrintHand.getContext())
						.getString(VendorChecks.partnerStatusKey, null);
				if (vendorLicenseStatus != null) {
					if (!"online".equals(vendorLicenseStatus)) {
						// check failed, retry
						new ServiceLocator.LicenseCheckThread(PrintHand.getPresetKey(),
								null, null).start();
					} else {
						slsAllows = false;
					}
				}
			}
			// For printer types 2 and 8, printing goes ahead whatever the license result.
			if (!slsAllows && printer.getType() != 2
					&& printer.getType() != 8) {
				// Picks the refusal message by build: 17 for the vendor build checked first, 19
				// for OEM builds and 18 otherwise.
				if (VendorChecks.isDenovix()) {
					handler.sendEmptyMessage(17);
				} else if (VendorChecks.isOemBuild()) {
					handler.sendEmptyMessage(19);
				} else {
					handler.sendEmptyMessage(18);
				}
				result = false;
			} else {
				sendPrintRangeInfo(pageSelection);
			}
		}
		return result;
	}

	/**
	 * Writes nothing when not premium. The substring call throws if the package name is shorter
	 * than 19 characters.
	 */
	private void savePremiumFlag(boolean premium) {
		if (premium) {
			SharedPreferences sharedPref = android.preference.PreferenceManager
					.getDefaultSharedPreferences(PrintHand.getContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("dynamixsofware", PrintHand.getContext()
					.getPackageName().substring(4, 19));
			editor.commit();
		}
	}

	/**
	 * Scans every stored XML chunk, from "xml0" up to the count in "xml". A later chunk can
	 * overwrite the result of an earlier one. Any parse or number error makes the whole check
	 * return false.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private boolean hasSlsPages() {
		SharedPreferences sharedPref = PrintHand.getContext().getSharedPreferences(
				"SLS", android.content.Context.MODE_PRIVATE);
		int xmlLength = sharedPref.getInt("xml", 0);
		if (xmlLength == 0) {
			return false;
		}
		boolean slsPages = false;
		for (int i = 0; i < xmlLength; i++) {
			try {
				String xmlStr = sharedPref.getString("xml" + i, "");
				InputStream is = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
				Document doc = XmlHelper.parse(is);
				NodeList nList = doc.getChildNodes();
				for (int j = 0; j < nList.getLength(); j++) {
					Node node = nList.item(j);
					if (node.getNodeName().equals("response")) {
						NodeList itemNList = node.getChildNodes();
						for (int k = 0; k < itemNList.getLength(); k++) {
							Node itemNode = itemNList.item(k);
							// An error element clears the flag, but a pages_available element
							// later in the same or a later chunk can set it again.
							if (itemNode.getNodeName().equals("error")) {
								slsPages = false;
							}
							if (itemNode.getNodeName().equals("info")) {
								NodeList itemNList2 = itemNode.getChildNodes();
								for (int l = 0; l < itemNList2.getLength(); l++) {
									Node itemNode2 = itemNList2.item(l);
									if (itemNode2.getNodeName().equals("pages_available")) {
										// A missing renew time defaults to now, which counts as
										// fresh. For example, a check 3 hours ago gives 10,800
										// seconds, under the 28,800-second limit, so the page
										// count is accepted.
										long lastCheckMillis = sharedPref.getLong("SLSRenewTime", System.currentTimeMillis());
										long diffMillis = System.currentTimeMillis() - lastCheckMillis;
										if ((diffMillis / 1000) < (8 * 60 * 60)) { // only if it is less than eight hours since last check
											pagesAllowed = Integer.valueOf(itemNode2.getTextContent());
											slsPages = true;
										}						
									}
									// Side effect: the welcome text is saved to the same SLS
									// preferences whenever it appears.
									if (itemNode2.getNodeName().equals("welcome_text")) {
										SharedPreferences.Editor editor = sharedPref.edit();
										editor.putString("welcome_text", itemNode2.getTextContent());
										editor.commit();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
				return false;
			}
		}
		return slsPages;
	}

	/**
	 * Only indexes 0 through pageCount-1 are checked, so selections beyond the document are
	 * ignored. print_range_enabled is true only for documents with more than one page.
	 */
	public void sendPrintRangeInfo(SparseBooleanArray pageSelection) {
		boolean some_pages_selected = false;
		for (int i = 0; i < renderer.getPageCount(); i++) {
			if (pageSelection.get(i)) {
				some_pages_selected = true;
				break;
			}
		}

		Message message = handler.obtainMessage(20);
		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", some_pages_selected);
		args.putBoolean("print_range_enabled", renderer.getPageCount() > 1);
		args.putInt("page_allowed", pagesAllowed);
		message.setData(args);
		handler.sendMessage(message);		
	}

	/**
	 * Builds a separate one-off "testpage" renderer at the printer's paper size and resolution and
	 * sends one copy. It does not touch the document renderer or selectedPages.
	 */
	public void printTestPage(boolean checkAccess) {
		if (printer != null) {
			if (checkAccess || checkPrinterAccess(printer.getType(), new Runnable() {

				@Override
				public void run() {
					printTestPage(true);
				}
				
			})) {
				Vector<PageRenderer> pages = new Vector<PageRenderer>(1);
				Page.RendererBuilder builder = new Page.RendererBuilder();
				builder.setType("testpage");
				Page testRenderer = builder.build();
				testRenderer.setContext(context);
				testRenderer.setCallback(renderErrorListener);
				// Resolution Y is passed before X, the same argument order buildPages uses.
				RenderedPage page = testRenderer.renderRegion(
						0, 
						printer.getPrintableArea().getPaperWidth(),
						printer.getPrintableArea().getPaperHeight(),
						printer.getPrintableArea().getResolutionY(),
						printer.getPrintableArea().getResolutionX());
				pages.add(new PagePreview(page));
				testPage = true;
				logPrintDataSource(true);
				printer.print("PH test page", pages, 1, printCallback);
			}
		}
	}

	/**
	 * Falls back to 612 x 792 at 96 dpi when there is no printer. If a printable-area getter
	 * throws, the values read before it keep their new settings.
	 */
	private Vector<PageRenderer> buildPages(String range, int duplex, boolean reverse) {
		selectedPages.clear();
		Vector<PageRenderer> pages = new Vector<PageRenderer>();
		int pWidth = 612;
		int pHeight = 792;
		int yDpi = 96;
		int xDpi = 96;
		if (printer != null) {
			try {
				yDpi = printer.getPrintableArea().getResolutionY();
				xDpi = printer.getPrintableArea().getResolutionX();
				pWidth = printer.getPrintableArea().getPaperWidth();
				pHeight = printer.getPrintableArea().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
		try {
			// A bad range throws before any page is added, so the empty-result message 27 is sent.
			List<Integer> pageIndexes = parsePageRange(range, 1, renderer.getPageCount());
	        // Toggles once per parsed entry, so duplex selects by position in the list, not by
	        // page number. For example, "1-4" with duplex 2 keeps positions 2 and 4, which are
	        // pages 2 and 4, while "3-1" with duplex 1 keeps pages 3 and 1.
	        boolean odd = true;
			for (Integer index : pageIndexes) {
            	// duplex: 0 - all pages, 1 - odd positions only, 2 - even positions only
            	if (
            			(duplex == 0)
            			|| (duplex == 1 && odd)
            			|| (duplex == 2 && !odd)) {
					pages.add(new PagePreview(renderer.renderRegion(
								index - 1, // page indexes start from 0
								pWidth, 
								pHeight, 
								yDpi,
								xDpi)));
					// Holds 1-based page numbers in the order they are sent to the printer. The print
					// callbacks map the printer's page index back through this list.
					selectedPages.add(index);
            	}
            	// The toggle happens even for skipped entries, which keeps positions alternating.
            	odd = !odd;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (pages.size() == 0) {
			handler.sendEmptyMessage(27);
		}
		
		// Both lists are reversed together, so selectedPages still maps each send index to its
		// page. For example, [2, 4] becomes [4, 2], and index 0 reports page 4.
		if (reverse) {
			Collections.reverse(pages);
			Collections.reverse(selectedPages);
		}
		
		return pages;
	}
	
	/**
	 * Splits on commas and trims each part. "a-b" expands inclusively in either direction, so
	 * "1-3,5" gives [1, 2, 3, 5] and "3-1" gives [3, 2, 1]. An empty string yields an empty list.
	 */
	private static List<Integer> parsePageRange(String rangeString, int min, int max) throws Exception {
        StringTokenizer st = new StringTokenizer(rangeString, ",");
        List<Integer> result = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            String interval = st.nextToken();
            // Only the first '-' splits the token, so a token such as "-3" has an empty left side,
            // and parseInt throws on it.
            int enumerationIndex = interval.indexOf("-"); //$NON-NLS-1$
            if (enumerationIndex >= 0) {
                String left = interval.substring(0, enumerationIndex);
                String right = interval.substring(enumerationIndex + 1);
                left = left.trim();
                right = right.trim();
                int l = Integer.parseInt(left);
                int r = Integer.parseInt(right);
                // A range with equal ends, such as "2-2", is rejected, while the single value "2"
                // is accepted.
                if (l == r) {
                	throw new Exception();
                }
                int direction = r > l ? 1 : -1;
                int i = l;
                while (i != r) {
                	result.add(i);
                	i+=direction;
                }
                result.add(r);
            } else {
                interval = interval.trim();
                result.add(Integer.parseInt(interval));
            }
            // After each token it re-checks every value gathered so far against min and max. Any
            // value outside that range aborts the whole parse.
            for (int i : result) {
            	if (i < min || i > max) {
            		throw new Exception();
            	}
            }
        }
        return result;
    }
	
	/**
	 * Adapts a RenderedPage to the printer's PageRenderer interface by delegating picture and
	 * bitmap requests to it.
	 */
	private static class PagePreview implements PageRenderer {
		
		private RenderedPage page;

		public PagePreview(RenderedPage page) {
			this.page = page;
		}

		@Override
		public Picture capture() {
			return page.getPicture();
		}

		@Override
		public Bitmap renderRegion(Rect rect) {
			return page.getBitmap(rect);
		}
		
	}
	
	/**
	 * Each event sends a handler message (21 to 26) and is then forwarded to the service-wide
	 * print listener.
	 */
	protected PrintProgressListener printCallback = new PrintProgressListener() {
		
		@Override
		public void start() {
			handler.sendEmptyMessage(21);
			PrintHandService.printListener.start();
		}
		
		@Override
		public void onSending() {
			handler.sendEmptyMessage(22);
			PrintHandService.printListener.onSending();
		}
		
		@Override
		public void setProgress(int page) {
			try {
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				// Converts the printer's 0-based send index into the 1-based page number stored by
				// buildPages. A bad index is caught so the global listener is still updated.
				bundle.putInt("page_num", selectedPages.get(page));
				message.setData(bundle);
				message.what = 23;
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
			PrintHandService.printListener.setProgress(page);
		}
		
		@Override
		public void setPageProgress(int page, int progress) {
			try {
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("page_num", selectedPages.get(page));
				bundle.putInt("percent", progress);
				message.setData(bundle);
				message.what = 24;
				handler.sendMessage(message);
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
			PrintHandService.printListener.setPageProgress(page, progress);
		}
		
		@Override
		public boolean isCancelled() {
			// The job stops if either the global listener or this session has cancelled it.
			return PrintHandService.printListener.isCancelled() || cancelled;
		}
		
		@Override
		public void onPreparing() {
			handler.sendEmptyMessage(25);
			PrintHandService.printListener.onPreparing();
		}
		
		@Override
		public void finish(Result result, int pages, int flag) {
			// obj pairs the result with the test-page flag, arg1 carries the page count and arg2
			// the flag value.
			Pair<Result, Boolean> resultPair = Pair.create(result, testPage);
			Message msg = new Message();
			msg.what = 26;
			msg.obj = resultPair;
			msg.arg1 = pages;
			msg.arg2 = flag;
			try {
				handler.sendMessage(msg);
				// Free pages drop by flag only for non-test jobs on a non-premium install when the
				// current printer's type is not 2. An exception here is caught so the global
				// finish still runs.
				if (PrintHand.printersManager.getCurrentPrinter().getType() != 2
						&& !PrintHand.isPremium() && !testPage) {
					PrintHand.setFreePages(PrintHand.getFreePages() - flag);
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
			PrintHandService.printListener.finish(result, pages, flag);
		}
	};

	/**
	 * Looks up the label by "testpage", by the data source for web content, or by renderer type
	 * otherwise. String.valueOf turns a missing label into "null" in the event parameter.
	 */
	private void logPrintDataSource(boolean testPage) {
		String dataString;
		if (testPage) {
			dataString = PrintUtils.testPageLabels.get("testpage");
		} else if ("web".equals(renderer.getType())) {
			dataString = PrintUtils.testPageLabels.get(dataSource);
		} else {
			dataString = PrintUtils.testPageLabels.get(renderer.getType());
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", String.valueOf(dataString));
		FlurryAgent.logEvent("Print data " + dataString);
		FlurryAgent.logEvent("Print data", params);
	}

	/**
	 * Uses the same label lookup as logPrintDataSource, keyed by name for web previews and by type
	 * otherwise.
	 */
	public void logPreview(String name, String type) {
		String dataString;
		if ("web".equals(type)) {
			dataString = PrintUtils.testPageLabels.get(name);
		} else {
			dataString = PrintUtils.testPageLabels.get(type);
		}
		FlurryAgent.logEvent("Preview " + dataString);
	}

	/**
	 * Logs at most once per premium/free status, since the stored preference blocks repeats. It
	 * still records the APK version in dev and test modes, where the event itself is skipped.
	 */
	private void logPrintUsage(int errorCode) {
		String paidStr;
		if (PrintHand.isPremium()) {
			paidStr = "premium";
		} else {
			paidStr = "free";
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref.getString("print_files_" + paidStr, null) == null) {

			String apkVer = PrintHand.getApkVersion();

			String certName = "";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES);
				// certName stays empty when there is no signature or reading the certificate
				// fails.
				if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
					byte[] cert = packageInfo.signatures[0].toByteArray();
					InputStream input = new ByteArrayInputStream(cert);
					CertificateFactory cf = CertificateFactory.getInstance("X509");
					X509Certificate c = (X509Certificate) cf.generateCertificate(input);
					certName = c.getIssuerDN().getName();
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}

			Hashtable<String, String> map = new Hashtable<String, String>();
			// The result field depends only on whether errorCode equals one fixed value.
			map.put("result", errorCode == 16777216 ? "hacked" : "premium");
			map.put("certname", certName);
			if (!PrintHand.devMode && !PrintHand.testMode) {
				FlurryAgent.logEvent("print_files_" + paidStr + (apkVer.length() > 0 ? "_" + apkVer : ""), map);
			}
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("print_files_" + paidStr, apkVer);
			editor.commit();
		}
	}
	
}
