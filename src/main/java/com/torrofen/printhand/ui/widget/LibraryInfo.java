/*
 * Describes one downloadable library, and at construction checks whether its zip archive is
 * bundled under the app's data assets. The constructor builds the archive name from the
 * pipe-separated key, adding an ABI from PrintHand for platform-specific libraries. It then tries
 * to open that asset, and a failed open marks the library unavailable. Everything else is
 * read-only getters.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printhand.PrintHand;

import java.io.IOException;
import java.io.InputStream;

public class LibraryInfo {

	private String key;
	private String title;
	private double size;
	private boolean installed;
	private boolean available;
	private boolean platformSpecific;

	public LibraryInfo(String key, String title, double size, boolean installed, boolean platformSpecific, Context context) {
		this.key = key;
		this.title = title;
		this.size = size;
		this.installed = installed;
		this.platformSpecific = platformSpecific;
		this.available = true;

		// Keys must be at least five characters long or substring throws. Only the local parameter
		// is trimmed: "SANE|backend|lib_a|2.0" becomes "lib_a|2.0", while the key field keeps the
		// full string.
		if (key.substring(0, 5).equals("SANE|")) {
			key = key.substring(key.indexOf("|", 5) + 1);
		}

		String[] libKeyPieces = key.split("\\|");
		// Needs at least two pipe pieces. Dots and hyphens in the second piece become underscores,
		// so "drv_x|1.2-3" gives "drv_x_1_2_3".
		String filename = libKeyPieces[0] + "_" + libKeyPieces[1].replaceAll("\\.", "_").replaceAll("\\-", "_");
		if (this.platformSpecific) {
			String abi = PrintHand.getPackAbi(
					context,
					libKeyPieces[0].startsWith("lib_"),
					libKeyPieces[0].startsWith("drv_"));
			filename += "_" + abi;
		}
		filename += ".zip";

		// The library is available locally when its archive is bundled in the assets
		AssetManager am = context.getApplicationContext().getAssets();
		InputStream test;
		try {
			// Opening is only an existence test and the stream is closed at once. An IOException
			// from either open or close clears available.
			test = am.open("data/" + filename);
			test.close();
		} catch (IOException e) {
			this.available = false;
		}

	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public double getSize() {
		return size;
	}

	public boolean isInstalled() {
		return installed;
	}

	public boolean isPlatformSpecific() {
		return platformSpecific;
	}

	public boolean isAvailable() {
		return available;
	}

}
