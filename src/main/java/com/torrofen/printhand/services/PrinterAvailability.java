/*
 * Static gates for printer connection types and printer features. Each gate combines a restriction
 * preference, build flags from VendorChecks and PrintHand.isLimitedMode; a preference set to true
 * disables a feature, and a missing one leaves it allowed. Some gates also query the device: OS
 * name, the QNX version file, system features, USB host support or Play services. Nothing is
 * cached, so every call re-evaluates.
 */
package com.torrofen.printhand.services;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.AndroidVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class PrinterAvailability {

	public static boolean canUseWifi() {
		return !PrintHand.getRestrictionPreferences().getBoolean("printersWiFi", false) 
				&& !VendorChecks.isBusinessOnlyBuild() 
				&& !VendorChecks.isNetworkPrintingDisabled()
				&& !VendorChecks.isSandboxBuild()
				&& !VendorChecks.isFixedPrinterBuild()
				&& !PrintHand.isLimitedMode()
				&& !VendorChecks.isRestrictedBuild();
	}

	/**
	 * Because canUseWifi is required, anything that disables Wi-Fi also disables Wi-Fi Direct. The
	 * feature lookup comes last, so the PackageManager is only queried when every cheaper check
	 * passes.
	 */
	public static boolean canUseWifiDirect() {
		return !PrintHand.isLimitedMode()
				&& !VendorChecks.isRestrictedBuild()
				&& canUseWifi() && AndroidVersion.supportsWifiDirect()
				&& hasWifiDirectFeature(PrintHand.getContext());
	}

	/**
	 * Returns true on the first system feature whose name matches FEATURE_WIFI_DIRECT, ignoring
	 * case. A null array returns false, and null entries or names are skipped.
	 */
	private static boolean hasWifiDirectFeature(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] features = pm.getSystemAvailableFeatures();
		if (features == null) {
			return false;
		}
		for (FeatureInfo info : features) {
			if (info == null) {
				continue;
			}
			if (info.name == null) {
				continue;
			}
			if (info.name.equalsIgnoreCase(PackageManager.FEATURE_WIFI_DIRECT)) {
				return true;
			}
		}
		return false;
	}

	public static boolean canUseBluetooth() {
		try {
			boolean unsupportedOS = false;			
			// Only on QNX is the first line of /etc/os.version read and compared with "10.2.1";
			// other systems skip the file.
			if ("qnx".equals(System.getProperty("os.name"))) {
				// on QNX Bluetooth needs OS version 10.2.1 or later
				File qnxVersionFile = new File("/etc/os.version");
				BufferedReader reader = null;
				try
				{	        	
					reader = new BufferedReader(new FileReader(qnxVersionFile));       
					String value = reader.readLine();
					unsupportedOS = DeviceUtils.compareVersions(value, "10.2.1") < 0;
				} finally {
					// The reader is closed even when readLine or the comparison throws.
					if(reader != null)
						reader.close();
				}
			}
			return !unsupportedOS && !(VendorChecks.isLimitedHardwareBuild() || VendorChecks.isWifiOnlyBuild() || VendorChecks.isBusinessOnlyBuild() 
					|| VendorChecks.isEmbeddedBuild() || PrintHand.getRestrictionPreferences().getBoolean("printersBluetooth", false) 
					|| VendorChecks.isSandboxBuild() || VendorChecks.isNoBluetoothBuild() || VendorChecks.isFixedPrinterBuild() 
							|| PrintHand.isLimitedMode() || VendorChecks.isRestrictedBuild());
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.report(e);
		} 
		return true;

	}

	/**
	 * USB is also blocked on QNX and when network printing is disabled, and USB host support is
	 * always required.
	 */
	public static boolean canUseUsb() {
		return !(VendorChecks.isLimitedHardwareBuild() || VendorChecks.isWifiOnlyBuild() || VendorChecks.isBusinessOnlyBuild() || VendorChecks.isNetworkPrintingDisabled() 
				|| PrintHand.getRestrictionPreferences().getBoolean("printersUSB", false) || VendorChecks.isSandboxBuild()
				|| "qnx".equals(System.getProperty("os.name")) || VendorChecks.isFixedPrinterBuild() || PrintHand.isLimitedMode())
				&& PrintHand.isUsbHostSupported();
	}

	/**
	 * Unlike Bluetooth and USB, SMB ignores limited-hardware builds.
	 */
	public static boolean canUseSmb() {
		return
				!(VendorChecks.isWifiOnlyBuild() 
						|| VendorChecks.isBusinessOnlyBuild() 
						|| PrintHand.getRestrictionPreferences().getBoolean("printersSMB", false) 
						|| VendorChecks.isNetworkPrintingDisabled() 
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isSandboxBuild()
						|| VendorChecks.isFixedPrinterBuild()
						|| PrintHand.isLimitedMode()
						|| VendorChecks.isRestrictedBuild())
						;

	}

	/**
	 * canUseAnyPrinter must pass first. Limited-sources builds use a different OS version test,
	 * and Play services availability is enough in either case.
	 */
	public static boolean canUseCloudPrint(Context context) {
		return 
				canUseAnyPrinter()
				&&
				!(VendorChecks.isLimitedHardwareBuild() 
						|| VendorChecks.isCloudDisabledBuild() 
						|| VendorChecks.isOfflineBuild() 
						|| VendorChecks.isDirectPrintOnlyBuild()
								|| VendorChecks.isWifiOnlyBuild() 
								|| PrintHand.getRestrictionPreferences().getBoolean("printersCloudprint", false)
										|| VendorChecks.isBusinessOnlyBuild() 
										|| VendorChecks.isEnterpriseBuild()
												|| VendorChecks.isNetworkPrintingDisabled()
												|| VendorChecks.isEmbeddedBuild()
												|| VendorChecks.isSandboxBuild()
												|| VendorChecks.isFixedPrinterBuild()
												|| PrintHand.isLimitedMode()
												|| VendorChecks.isRestrictedBuild()
												)
												&&
												(VendorChecks.isLimitedSourcesBuild()
														? (AndroidVersion.supportsGoogleSourcesOnLimitedBuild() || PrintUtils.isPlayServicesAvailable(context))
														: (AndroidVersion.supportsGoogleSources() || PrintUtils.isPlayServicesAvailable(context)));
	}

	/**
	 * Business printing is also hidden in trial and lite modes.
	 */
	public static boolean canUseBusiness() {
		return canUseAnyPrinter()
				&&
				!(PrintHand.trialMode 
						|| PrintHand.liteMode
						|| VendorChecks.isDirectPrintOnlyBuild()
						|| VendorChecks.isWifiOnlyBuild() 
						|| PrintHand.getRestrictionPreferences().getBoolean("printersBusiness", false) 
						|| VendorChecks.isEnterpriseBuild()
						|| VendorChecks.isNetworkPrintingDisabled()
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isSandboxBuild()
						|| VendorChecks.isFixedPrinterBuild()
						|| PrintHand.isLimitedMode()
						|| VendorChecks.isRestrictedBuild()
						);
	}

	/**
	 * DeviceAvailability.canUsePrinterState relies on this check, which is also blocked in
	 * no-Bluetooth builds.
	 */
	public static boolean canUseScan() {
		return 
				!(VendorChecks.isLimitedHardwareBuild() 
						|| VendorChecks.isCloudDisabledBuild() 
						|| VendorChecks.isOfflineBuild() 
						|| VendorChecks.isDirectPrintOnlyBuild()
						|| VendorChecks.isWifiOnlyBuild()
						|| VendorChecks.isBusinessOnlyBuild()
						|| PrintHand.getRestrictionPreferences().getBoolean("printersScan", false) 
						|| VendorChecks.isNetworkPrintingDisabled()
						|| VendorChecks.isSandboxBuild()
						|| VendorChecks.isNoBluetoothBuild()
						|| VendorChecks.isFixedPrinterBuild()
						|| PrintHand.isLimitedMode()
						|| VendorChecks.isRestrictedBuild()
						);
	}

	/**
	 * Returns the same value as VendorChecks.isRestrictedBuild.
	 */
	public static boolean isRestricted(){
		if (VendorChecks.isRestrictedBuild()){
			return true;
		}
		return false;
	}

	public static boolean isUnavailable() {
		return false;
	}

	public static boolean canUseNonSandbox() {
		return 
				!(VendorChecks.isSandboxBuild() 
						|| PrintHand.isLimitedMode());
	}

	/**
	 * The two flag sets differ in one place: this check blocks no-Bluetooth builds, while
	 * canUseBasic blocks fixed-printer builds instead.
	 */
	public static boolean canUseAnyPrinter() {

		return 
				!(VendorChecks.isSandboxBuild() 
						|| VendorChecks.isWifiOnlyBuild() 
						|| VendorChecks.isDirectPrintOnlyBuild()
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isNoBluetoothBuild()
						|| PrintHand.isLimitedMode()
						|| VendorChecks.isRestrictedBuild());			

	}

	public static boolean canUseBasic() {

		return 
				!(VendorChecks.isSandboxBuild() 
						|| VendorChecks.isWifiOnlyBuild() 
						|| VendorChecks.isDirectPrintOnlyBuild()
						|| VendorChecks.isEmbeddedBuild()
						|| VendorChecks.isFixedPrinterBuild()
						|| PrintHand.isLimitedMode()
						|| VendorChecks.isRestrictedBuild());

	}

}
