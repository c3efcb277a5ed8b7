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

/**
 * Each source check reads a "sourceX" preference where true hides the source; the default false
 * means a missing key leaves the source enabled.
 */
public class SourceAvailability {
	public static boolean isNotSupported() {
		return false;
	}

	public static boolean canUseImages() {
		return !PrintHand.getPreferences().getBoolean("sourceImages", false);
	}

	public static boolean canUseFiles() {
		return !PrintHand.getPreferences().getBoolean("sourceFiles", false) && DeviceUtils.isFroyoOrLater();
	}

	public static boolean canUseWeb() {
		return !PrintHand.getPreferences().getBoolean("sourceWeb", false);
	}

	/**
	 * Vendor, personal-source and preference exclusions come first; Google availability is then
	 * judged by an Android version threshold that differs on limited-sources builds, and installed
	 * Google services pass either way.
	 */
	public static boolean canUseDrive(Context context) {
		return 
				!(
						PrintHand.getVendor().equals("barnesnoble") 
						|| VendorChecks.isPersonalSourcesDisabled() 
						|| PrintHand.getPreferences().getBoolean("sourceDrive", false)
						)
				&&
				(
						VendorChecks.isLimitedSourcesBuild()
								? (AndroidVersion.supportsGoogleSourcesOnLimitedBuild() || PrintUtils.hasGoogleServices(context))
								: (AndroidVersion.supportsGoogleSources() || PrintUtils.hasGoogleServices(context))
						);
	}

	/**
	 * The QNX check comes before the preference, and the final answer depends on the device having
	 * telephony.
	 */
	public static boolean canUseMessages() {
		
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}

		if (PrintHand.getPreferences().getBoolean("sourceMessages", false)) {
			return false;
		}
		return PrintHand.hasTelephony;
	}

	/**
	 * Same Google availability rule as Drive, but business-only builds also hide Gmail.
	 */
	public static boolean canUseGmail(Context context) {
		return 
				!(
						(PrintHand.getVendor().equals("barnesnoble"))
						|| (VendorChecks.isPersonalSourcesDisabled())
						|| (VendorChecks.isBusinessOnlyBuild())	
						|| (PrintHand.getPreferences().getBoolean("sourceGmail", false))
						)
				&&
				(
						VendorChecks.isLimitedSourcesBuild()
								? (AndroidVersion.supportsGoogleSourcesOnLimitedBuild() || PrintUtils.hasGoogleServices(context))
								: (AndroidVersion.supportsGoogleSources() || PrintUtils.hasGoogleServices(context))
						);
	}

	public static boolean canUseMail() {
		return !(PrintHand.getPreferences().getBoolean("sourceMail", false) 
				|| VendorChecks.isLimitedSourcesBuild());
	}

	public static boolean canUseContacts() {
		return 
				!(
						(PrintHand.getPreferences().getBoolean("sourceContacts", false))
								|| (VendorChecks.isLimitedSourcesBuild())
								|| (VendorChecks.isPersonalSourcesDisabled())
								);
	}

	/**
	 * Returns false as soon as any listed condition holds. If evaluating them throws, the error is
	 * reported and the decision falls through to the vendor and preference checks below, so a
	 * failure there leaves Calendar enabled unless those block it.
	 */
	public static boolean canUseCalendar(Context context) {
		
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
	
		
		
		return 
				!(
						(PrintHand.getVendor().equals("barnesnoble"))						
						|| (PrintHand.getPreferences().getBoolean("sourceCalendar", false))
						);
	}

	public static boolean canUseCallLog() {
		
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}
		
		if (PrintHand.getPreferences().getBoolean("sourceCallLog", false)) {
			return false;
		}
		return PrintHand.hasTelephony;
	}

	public static boolean canUseFacebook() {
		return DeviceUtils.isIceCreamSandwichMr1OrLater() && !VendorChecks.isLimitedSourcesBuild() 
							&& !PrintHand.getPreferences().getBoolean("sourceFacebook", false);
	}

	/**
	 * Box also needs the "box" provider to be supported by CloudProvider.
	 */
	public static boolean canUseBox() {
		return CloudProvider.isSupported("box")
                && !PrintHand.getPreferences().getBoolean("sourceBox", false);
	}

	public static boolean canUseDropbox() {
		return !"qnx".equals(System.getProperty("os.name")) && DeviceUtils.isIceCreamSandwichOrLater()
                && !PrintHand.getPreferences().getBoolean("sourceDropbox", false)
				&& CloudProvider.isSupported("dropbox")
                && !VendorChecks.isBusinessOnlyBuild();
	}

	public static boolean canUseSugarSync() {
		return !PrintHand.getPreferences().getBoolean("sourceSugarSync", false) 
				&& !VendorChecks.isLimitedSourcesBuild();
	}

	public static boolean canUseOneDrive() {
		return DeviceUtils.isIceCreamSandwichOrLater()
                && CloudProvider.isSupported("onedrive")
                && !PrintHand.getPreferences().getBoolean("sourceOneDrive", false);
	}

	public static boolean canUseEvernote() {
    return DeviceUtils.isIceCreamSandwichOrLater()
                &&!PrintHand.getPreferences().getBoolean("sourceEvernote", false);
	}

	public static boolean canUseAdobe() {
		return !"qnx".equals(System.getProperty("os.name")) && 
				CloudProvider.isSupported("adobe")
                && !PrintHand.getPreferences().getBoolean("sourceAdobe", false)
				&& !VendorChecks.isBusinessOnlyBuild()
                && !VendorChecks.isLimitedSourcesBuild() && DeviceUtils.isJellyBeanOrLater();
	}

	/**
	 * Short-circuit order matters: the manager and current printer are null-checked before being
	 * dereferenced. The casts require the current printer to be a core Printer, otherwise they
	 * throw ClassCastException.
	 */
	public static boolean canUseScan() {
		return	!PrintHand.getPreferences().getBoolean("sourceScan", false) 
					&& PrintHand.printersManager != null 
					&& PrintHand.printersManager.getCurrentPrinter() != null 
					&& ((Printer) PrintHand.printersManager.getCurrentPrinter()).isScanSupported()
					&& !((Printer) PrintHand.printersManager.getCurrentPrinter()).isScanDisabled();
	}

}
