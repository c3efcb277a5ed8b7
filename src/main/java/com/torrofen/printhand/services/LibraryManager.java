package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.rendering.Page;
import com.torrofen.printhand.rendering.utils.LibraryInfo;
import com.torrofen.printhand.util.LibraryItem;
import com.torrofen.printhandutils.ErrorHandler;
import com.torrofen.printhandutils.LibPackDownloader;
import com.torrofen.printhandutils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Installs and removes the library packs the document renderer needs.
 */
public class LibraryManager {

	private final Context context;

	/** Packs being installed, with their percentage, and packs whose install failed; shared by every instance. */
	private static final Map<String, Integer> progress = new HashMap<>();
	private static final Map<String, Throwable> errors = new HashMap<>();
	private static final List<Function1<? super String, Unit>> listeners = new ArrayList<>();

	public LibraryManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The packs of the document renderer.
	 */
	public List<LibraryItem> getLibraries() {
		List<LibraryItem> items = new ArrayList<LibraryItem>();
		for (LibraryInfo info : Page.getFormats("k2render")) {
			items.add(getLibrary(info));
		}
		return items;
	}

	public LibraryItem getLibrary(LibraryInfo info) {
		return new LibraryItem(context, info);
	}

	/**
	 * Installs from the app's assets when the pack is shipped there, else downloads it;
	 * alternative takes the other word size of the device's architecture.
	 */
	public void install(LibraryItem item, boolean alternative, LibPackDownloader.DownloadListener listener) {
		LibraryInfo info = findInfo(item);
		newDownloader().download("lib", info.prefKey, info.version, info.fileName, info.platformSpecific, alternative, listener);
	}

	public void remove(LibraryItem item, LibPackDownloader.DownloadListener listener) {
		newDownloader().remove("lib", item.getId(), listener);
	}

	/** Told the id of a pack ("lib_k2render", "drv_escpr"...) whenever its state changes. */
	public void addListener(Function1<? super String, Unit> listener) {
		listeners.add(listener);
	}

	public void removeListener(Function1<? super String, Unit> listener) {
		listeners.remove(listener);
	}

	public boolean isInstalled(String id) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(id.substring(id.indexOf('_') + 1));
	}

	/** Shipped in the app's assets, so it installs without a connection. */
	public boolean isDownloaded(String id) {
		String[] pack = findPack(id);
		if (pack == null) {
			return false;
		}
		try {
			context.getAssets().openFd("data/" + LibPackDownloader.buildZipName(context, pack[0], pack[1], pack[2], Boolean.parseBoolean(pack[4]), false)).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The percentage installed while the pack is being installed, else -1. */
	public int progress(String id) {
		Integer percents = progress.get(id);
		return percents != null ? percents : -1;
	}

	public boolean hasError(String id) {
		return errors.containsKey(id);
	}

	public void error(String id, Throwable error) {
		CrashReporter.report(error);
		errors.put(id, error);
		notifyChanged(id);
	}

	/** The folder the pack is installed in. */
	public File path(String id) {
		return StorageUtils.getPhoneDir(context, id);
	}

	/** Bytes the installed pack takes. */
	public long size(String id) {
		return LibraryItem.sizeOf(path(id)) + LibraryItem.sizeOf(StorageUtils.getSdcardDir(context, id));
	}

	/** Tells the listeners every pack's state again. */
	public void refresh() {
		for (String id : new ArrayList<>(progress.keySet())) {
			notifyChanged(id);
		}
	}

	public void install(final String id) {
		final String[] pack = findPack(id);
		if (pack == null) {
			error(id, new IllegalArgumentException("No pack " + id + " for this device"));
			return;
		}
		errors.remove(id);
		progress.put(id, 0);
		notifyChanged(id);
		newDownloader().download(pack[0], pack[1], pack[2], pack[3], Boolean.parseBoolean(pack[4]), false, new PackListener(id));
	}

	public void delete(String id) {
		newDownloader().remove(id.substring(0, id.indexOf('_')), id.substring(id.indexOf('_') + 1), new PackListener(id));
	}

	/** Qualifier, id, version, executable and whether it is built per architecture, of the renderer's and the drivers' packs. */
	private String[] findPack(String id) {
		for (LibraryInfo info : Page.getFormats("k2render")) {
			if (id.equals("lib_" + info.prefKey)) {
				return new String[] { "lib", info.prefKey, info.version, info.fileName, String.valueOf(info.platformSpecific) };
			}
		}
		for (String entry : PrintHand.printersManager.getDriverPacks()) {
			String[] fields = entry.split("\\|");
			if (fields[0].equals(id)) {
				return new String[] { "drv", id.substring(4), fields[1], fields[2], "true" };
			}
		}
		return null;
	}

	private static void notifyChanged(final String id) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Function1<? super String, Unit> listener : new ArrayList<>(listeners)) {
					listener.invoke(id);
				}
			}
		});
	}

	private class PackListener implements LibPackDownloader.DownloadListener {
		private final String id;

		PackListener(String id) {
			this.id = id;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress(int percents) {
			progress.put(id, percents);
			notifyChanged(id);
		}

		@Override
		public void onComplete(LibPackDownloader.DownloadResult result) {
			progress.remove(id);
			if (result != null) {
				error(id, new Exception(result.getMessage()));
			} else {
				notifyChanged(id);
			}
		}
	}

	private LibraryInfo findInfo(LibraryItem item) {
		for (LibraryInfo info : Page.getFormats("k2render")) {
			if (info.prefKey.equals(item.getId())) {
				return info;
			}
		}
		throw new IllegalArgumentException(item.getId());
	}

	private LibPackDownloader newDownloader() {
		return new LibPackDownloader(context, PrintHand.getUserAgent(), new ErrorHandler() {
			@Override
			public void onError(Throwable throwable) {
				CrashReporter.report(throwable);
			}
		});
	}

}
