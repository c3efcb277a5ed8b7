package com.torrofen.printhand.rendering.utils;

/**
 * A library pack a renderer needs: the key its installed version is kept under (its id), the
 * version wanted, the file loaded from it (null for a pack of data), and whether the pack is built
 * per CPU architecture and carries native code.
 */
public class LibraryInfo {

	public final String prefKey;
	public final String version;
	public final String fileName;
	public final boolean platformSpecific;
	public final boolean nativeCode;

	public LibraryInfo(String prefKey, String version, String fileName, boolean platformSpecific, boolean nativeCode) {
		this.prefKey = prefKey;
		this.version = version;
		this.fileName = fileName;
		this.platformSpecific = platformSpecific;
		this.nativeCode = nativeCode;
	}

}
