/*
 * Declares one call that turns a setting key and value into a resolved object.
 */
package com.torrofen.printhandutils.settings;

public interface SettingsResolver {
	public Object	resolve(final String key, final Object value);
}
