package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.rendering.Page;
import com.torrofen.printhand.rendering.utils.LibraryInfo;
import com.torrofen.printhand.util.LibraryItem;
import com.torrofen.printhandutils.ErrorHandler;
import com.torrofen.printhandutils.LibPackDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs and removes the library packs the document renderer needs.
 */
public class LibraryManager {

	private final Context context;

	public LibraryManager(Context context) {
		this.context = context;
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
		newDownloader().remove2("lib", item.getId(), listener);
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
