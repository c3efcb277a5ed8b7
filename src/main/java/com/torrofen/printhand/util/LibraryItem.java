package com.torrofen.printhand.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.preference.PreferenceManager;

import com.torrofen.printhand.rendering.utils.LibraryInfo;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.LibPackDownloader;
import com.torrofen.printhandutils.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * A library pack as the settings and the print session see it: installed or not, shipped with the
 * app or to be downloaded.
 */
public class LibraryItem {

	static final String QUALIFIER = "lib";

	private final Context context;
	private final LibraryInfo info;

	public LibraryItem(Context context, LibraryInfo info) {
		this.context = context;
		this.info = info;
	}

	public String getId() {
		return info.prefKey;
	}

	public String getName() {
		return info.prefKey;
	}

	public String getFileName() {
		return info.fileName;
	}

	/**
	 * The pack downloader records the installed version under the pack id.
	 */
	public boolean isInstalled() {
		return info.version.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(info.prefKey, null));
	}

	/**
	 * Shipped in the app's assets, so it installs without a connection.
	 */
	public boolean isAvailableOffline() {
		return getAssetSize() >= 0;
	}

	public boolean isDownloadable() {
		return isAvailableOffline() || DeviceInfo.isNetworkAvailable(context);
	}

	/** Data packs are installed along with the renderer and not listed on their own. */
	public boolean isHidden() {
		return !info.nativeCode;
	}

	/**
	 * Bytes on the device when installed, else the size of the shipped pack (0 when it must be
	 * downloaded).
	 */
	public long getSize() {
		if (isInstalled()) {
			String libName = QUALIFIER + "_" + info.prefKey;
			return sizeOf(StorageUtils.getPhoneDir(context, libName)) + sizeOf(StorageUtils.getSdcardDir(context, libName));
		}
		return Math.max(getAssetSize(), 0);
	}

	private long getAssetSize() {
		String zipName = LibPackDownloader.buildZipName(context, QUALIFIER, info.prefKey, info.version, info.platformSpecific, false);
		try {
			AssetFileDescriptor descriptor = context.getAssets().openFd("data/" + zipName);
			long length = descriptor.getLength();
			descriptor.close();
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Bytes of the files under the folder, or of the file. */
	public static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

}
