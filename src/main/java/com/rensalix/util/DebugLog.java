/*
 * Writes a debug-level Android log line under a fixed tag: the object's simple class name, or
 * "null", then the given text.
 */
package com.rensalix.util;

import android.util.Log;

public final class DebugLog {

	public static void log(Object o, String method)
	{
		Long ms = System.nanoTime() / 1000000;
		String fmt = String.format("", ms);

		String cn = o == null ? "null" : o.getClass().getSimpleName();

		Log.d("2TDebug", fmt + cn + "." + method);
	}
}
