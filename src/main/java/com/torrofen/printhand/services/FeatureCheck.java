/*
 * Reports the feature as unsupported on builds that VendorChecks flags as OEM or partner builds,
 * and as supported otherwise.
 */
package com.torrofen.printhand.services;

import com.torrofen.printhand.util.VendorChecks;

public class FeatureCheck {

	public static boolean isSupported() {
		if (VendorChecks.isOemBuild() || VendorChecks.isPartnerBuild()) {
			return false;
		} else {
			return true;
		}
	}
	
}
