package com.torrofen.printservice.core.backends;

import android.content.Context;

/**
 * A driver library that is installed apart from the app (as SANE scan libraries are); getKey
 * names it for DriverInstaller.
 */
public abstract class BaseLib extends DriverMatcher {

	public BaseLib(Context context, String driverId, String manufacturerName, String version, String resourcePath) {
		super(context, driverId, manufacturerName, version, resourcePath);
	}

	/**
	 * The name the library is installed and looked up under.
	 */
	public abstract String getKey();

}
