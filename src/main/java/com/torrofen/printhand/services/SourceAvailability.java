/*
 * Static gates for which document sources the app shows. Each source has its own "source..."
 * restriction preference, and a value of true hides that source. These are combined with OS name
 * and version checks, the vendor string, VendorChecks build flags and CloudProvider support. Drive
 * and Gmail use the same Google-availability rule as PrinterAvailability.canUseCloudPrint.
 */
package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.CrashReporter;
import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.AndroidVersion;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.SaneDriver;

public class SourceAvailability {
	public static boolean isNotSupported() {
		return false;
	}

	public static boolean canUseImages() {
		return !PrintHand.getRestrictionPreferences().getBoolean("sourceImages", false);
	}

	/**
	 * Files additionally require Froyo or later.
	 */
	public static boolean canUseFiles() {
		return !PrintHand.getRestrictionPreferences().getBoolean("sourceFiles", false) && DeviceUtils.isFroyoOrLater();
	}

	public static boolean canUseWeb() {
		return !PrintHand.getRestrictionPreferences().getBoolean("sourceWeb", false);
	}

	/**
	 * The "barnesnoble" vendor never gets Drive. On limited-sources builds the limited-build OS
	 * test applies, and Play services availability is enough in either case.
	 */
	public static boolean canUseDrive(Context context) {
		return 
				!(
						PrintHand.getVendor().equals("barnesnoble") 
						|| VendorChecks.isPersonalSourcesDisabled() 
						|| PrintHand.getRestrictionPreferences().getBoolean("sourceDrive", false)
						)
				&&
				(
						VendorChecks.isLimitedSourcesBuild()
								? (AndroidVersion.supportsGoogleSourcesOnLimitedBuild() || PrintUtils.isPlayServicesAvailable(context))
								: (AndroidVersion.supportsGoogleSources() || PrintUtils.isPlayServicesAvailable(context))
						);
	}

	public static boolean canUseMessages() {
		
		// QNX is checked first, so messages stay hidden there whatever the preference says.
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}

		if (PrintHand.getRestrictionPreferences().getBoolean("sourceMessages", false)) {
			return false;
		}
		return PrintHand.hasTelephony;
	}

	/**
	 * Follows the same rule as Drive, and also hides Gmail in business-only builds.
	 */
	public static boolean canUseGmail(Context context) {
		return 
				!(
						(PrintHand.getVendor().equals("barnesnoble"))
						|| (VendorChecks.isPersonalSourcesDisabled())
						|| (VendorChecks.isBusinessOnlyBuild())	
						|| (PrintHand.getRestrictionPreferences().getBoolean("sourceGmail", false))
						)
				&&
				(
						VendorChecks.isLimitedSourcesBuild()
								? (AndroidVersion.supportsGoogleSourcesOnLimitedBuild() || PrintUtils.isPlayServicesAvailable(context))
								: (AndroidVersion.supportsGoogleSources() || PrintUtils.isPlayServicesAvailable(context))
						);
	}

	/**
	 * Mail is hidden in limited-sources builds.
	 */
	public static boolean canUseMail() {
		return !(PrintHand.getRestrictionPreferences().getBoolean("sourceMail", false) 
				|| VendorChecks.isLimitedSourcesBuild());
	}

	public static boolean canUseContacts() {
		return 
				!(
						(PrintHand.getRestrictionPreferences().getBoolean("sourceContacts", false))
								|| (VendorChecks.isLimitedSourcesBuild())
								|| (VendorChecks.isPersonalSourcesDisabled())
								);
	}

	public static boolean canUseCalendar(Context context) {
		
		// Any Throwable raised by these checks is reported, and evaluation continues to the vendor
		// and preference test below.
		try {
			
			if (
					(
							DeviceUtils.isJellyBeanMr2OrLater()						
							&& 
							!DeviceUtils.isRestrictionSet(context, "contacts")
							)
					||
					"qnx".equals(System.getProperty("os.name"))
					||
					VendorChecks.isLimitedSourcesBuild()
					||
					VendorChecks.isPersonalSourcesDisabled()
				)
			{
				return false;
			}
			
		} catch (Throwable th) {
			th.printStackTrace();
			CrashReporter.report(th);
		}
	
		
		
		// This test is reached when no early condition returned false, or when a check threw.
		return 
				!(
						(PrintHand.getVendor().equals("barnesnoble"))						
						|| (PrintHand.getRestrictionPreferences().getBoolean("sourceCalendar", false))
						);
	}

	/**
	 * Follows the same order and telephony test as canUseMessages, with its own preference key.
	 */
	public static boolean canUseCallLog() {
		
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}
		
		if (PrintHand.getRestrictionPreferences().getBoolean("sourceCallLog", false)) {
			return false;
		}
		return PrintHand.hasTelephony;
	}

	/**
	 * Nothing in the app keeps the documents it printed, so there is none to show.
	 */
	public static boolean hasLastPrinted() {
		return false;
	}

	/**
	 * Facebook requires Ice Cream Sandwich MR1 or later.
	 */
	public static boolean canUseFacebook() {
		return DeviceUtils.isIceCreamSandwichMr1OrLater() && !VendorChecks.isLimitedSourcesBuild() 
							&& !PrintHand.getRestrictionPreferences().getBoolean("sourceFacebook", false);
	}

	/**
	 * Box has no OS or build checks, only CloudProvider support and its preference.
	 */
	public static boolean canUseBox() {
		return CloudProvider.isSupported("box")
                && !PrintHand.getRestrictionPreferences().getBoolean("sourceBox", false);
	}

	/**
	 * Dropbox is hidden on QNX, before Ice Cream Sandwich and in business-only builds.
	 */
	public static boolean canUseDropbox() {
		return !"qnx".equals(System.getProperty("os.name")) && DeviceUtils.isIceCreamSandwichOrLater()
                && !PrintHand.getRestrictionPreferences().getBoolean("sourceDropbox", false)
				&& CloudProvider.isSupported("dropbox")
                && !VendorChecks.isBusinessOnlyBuild();
	}

	public static boolean canUseSugarSync() {
		return !PrintHand.getRestrictionPreferences().getBoolean("sourceSugarSync", false) 
				&& !VendorChecks.isLimitedSourcesBuild();
	}

	/**
	 * OneDrive needs CloudProvider support and Ice Cream Sandwich or later.
	 */
	public static boolean canUseOneDrive() {
		return DeviceUtils.isIceCreamSandwichOrLater()
                && CloudProvider.isSupported("onedrive")
                && !PrintHand.getRestrictionPreferences().getBoolean("sourceOneDrive", false);
	}

	/**
	 * Unlike the other cloud sources, Evernote is not checked against CloudProvider.
	 */
	public static boolean canUseEvernote() {
    return DeviceUtils.isIceCreamSandwichOrLater()
                &&!PrintHand.getRestrictionPreferences().getBoolean("sourceEvernote", false);
	}

	/**
	 * Adobe also requires Jelly Bean or later, and is hidden in business-only and limited-sources
	 * builds.
	 */
	public static boolean canUseAdobe() {
		return !"qnx".equals(System.getProperty("os.name")) && 
				CloudProvider.isSupported("adobe")
                && !PrintHand.getRestrictionPreferences().getBoolean("sourceAdobe", false)
				&& !VendorChecks.isBusinessOnlyBuild()
                && !VendorChecks.isLimitedSourcesBuild() && DeviceUtils.isJellyBeanOrLater();
	}

	/**
	 * Short-circuit order matters: the manager and current printer are null-checked before being
	 * dereferenced. The cast requires the current printer to be a core Printer, otherwise it
	 * throws ClassCastException.
	 */
	public static boolean canUseScan() {
		// Both "sourceScan" and "printersScan" hide scanning, and "printersScan" is the key also
		// read by PrinterAvailability.canUseScan. Scanning is offered only when the current
		// printer's driver is a SaneDriver.
		return	!PrintHand.getRestrictionPreferences().getBoolean("sourceScan", false) 
					&& PrintHand.printersManager != null 
					&& PrintHand.printersManager.getCurrentPrinter() != null 
					&& ((Printer) PrintHand.printersManager.getCurrentPrinter()).getDriver() instanceof SaneDriver
					&& !PrintHand.getRestrictionPreferences().getBoolean("printersScan", false);
	}

}
