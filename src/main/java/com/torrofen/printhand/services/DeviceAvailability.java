/*
 * Static feature gates that decide which printing and setup features the app offers. Each method
 * is re-evaluated on every call from the vendor string returned by PrintHand.getVendor, build
 * flags from VendorChecks, PrintHand's trial and lite modes, or the Android version. The class
 * keeps no state. Printer-related answers are passed on to PrinterAvailability.
 */
package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorChecks;

public class DeviceAvailability {
	
	/**
	 * Differs from canPrintOnNonGdDevices only in that vendor "gd" still passes here.
	 */
	public static boolean canPrintOnStandardDevices() {
		return 
				!
				(
						PrintHand.getVendor().equals("sonosite") 
						|| PrintHand.getVendor().equals(VendorChecks.customVendor)
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isRestrictedBuild()
						);
	}

	/**
	 * Unlike its neighbours, this check blocks the "knox" and "altarix" vendors and sandbox
	 * builds, but lets the custom vendor and embedded builds through.
	 */
	public static boolean canPrintOnLimitedDevices() {
		return 
				!(
						PrintHand.getVendor().equals("knox")
						|| PrintHand.getVendor().equals("altarix")
						|| PrintHand.getVendor().equals("sonosite")
						|| VendorChecks.isSandboxBuild()
						|| VendorChecks.isRestrictedBuild()
						);
	}

	public static boolean canPrintOnNonGdDevices() {
		return 
				!(
						PrintHand.getVendor().equals("sonosite") 
						|| PrintHand.getVendor().equals(VendorChecks.customVendor)
						|| PrintHand.getVendor().equals("gd")
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isRestrictedBuild()
						);
	}

	public static boolean isNotRestricted() {
		return !VendorChecks.isRestrictedBuild();
	}

	/**
	 * Trial mode or lite mode alone is enough to return false.
	 */
	public static boolean canUseTrialBuild() {
		return !(PrintHand.trialMode || PrintHand.liteMode) 
				&& !PrintHand.getVendor().equals("gd")
				&& !VendorChecks.isRestrictedBuild();
	}

	public static boolean canUseNonGd() {
		return !PrintHand.getVendor().equals("gd")
				&& !VendorChecks.isRestrictedBuild();
	}
	
	/**
	 * Both permission checks depend only on the OS version through DeviceUtils.isFroyoOrLater, and
	 * no runtime permission is queried.
	 */
	public static boolean hasFilePermission() {
		return DeviceUtils.isFroyoOrLater();
	}
	
	public static boolean hasStoragePermission() {
		return DeviceUtils.isFroyoOrLater();
	}
	
	/**
	 * A fixed-printer build counts as having a source even when every transport check returns
	 * false.
	 */
	public static boolean canUseAnyPrinterSource() {
		return PrinterAvailability.canUseBluetooth()
				||
				PrinterAvailability.canUseSmb()
				||
				PrinterAvailability.canUseUsb()
				||
				PrinterAvailability.canUseWifi()
				||
				PrinterAvailability.canUseWifiDirect()
				||
				VendorChecks.isFixedPrinterBuild();
	}
	
	/**
	 * This delegates to PrinterAvailability.canUseScan, which is not the same as
	 * SourceAvailability.canUseScan.
	 */
	public static boolean canUsePrinterState() {
		return PrinterAvailability.canUseScan();
	}
	
	/**
	 * Both of these methods are constant true.
	 */
	public static boolean isDefaultEnabled() {
		return true;
	}

	public static boolean isEnabledBaseline() {
		return true;
	}
	
}
