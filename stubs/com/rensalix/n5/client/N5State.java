// Stand-in for the N5 terminal's printer service client, which no registry serves: the last
// state the N5 printer service reported. The stand-in is never bound to that service, so nothing
// is ever reported: no microcontrollers and no status flag set.
package com.rensalix.n5.client;

public final class N5State {

	public static String[] getMicrocontrollerIds() {
		return null;
	}

	public static double getTemperature() {
		return 0;
	}

	public static boolean isCoverOpen() {
		return false;
	}

	public static boolean isPlatenOpen() {
		return false;
	}

	public static boolean isPaperOut() {
		return false;
	}

	public static boolean isOverTemp() {
		return false;
	}

	public static boolean isHardwareFault() {
		return false;
	}
}
