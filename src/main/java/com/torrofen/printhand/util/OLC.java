/*
 * Loads the native OLC library on first use and exposes one run call.
 */
package com.torrofen.printhand.util;

import android.os.Handler;

public class OLC {

	static {
		System.loadLibrary("OLC");
	}
	
	public native void run(byte[] command, String hash, Handler doneHandler);
}
