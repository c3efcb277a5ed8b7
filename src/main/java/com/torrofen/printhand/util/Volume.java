package com.torrofen.printhand.util;

/**
 * A storage volume the file browser offers: its display name and its root folder.
 */
public class Volume {

	public final String name;
	private final String path;

	public Volume(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Same display name and root folder; equals stays identity, so a rebuilt list holds new
	 * objects.
	 */
	public boolean isSameAs(Volume other) {
		return other != null && name.equals(other.name) && path.equals(other.path);
	}

}
