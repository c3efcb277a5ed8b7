package com.torrofen.printhand.billing;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;

/**
 * What this edition's purchase screen shows: the legal and help links, and the features Premium
 * Mode brings (every one in the standard edition).
 */
public class ReleaseConfig {

	public boolean showsLegalLinks() {
		return !PrintHand.brandingHidden;
	}

	public boolean showsHelpLink() {
		return !VendorChecks.isHelpFreeBrand();
	}

	public boolean hasFirstFeature() {
		return true;
	}

	public boolean hasSecondFeature() {
		return true;
	}

	public boolean hasThirdFeature() {
		return true;
	}

	public boolean hasFourthFeature() {
		return true;
	}

	public boolean hasFourthFeatureExtra() {
		return true;
	}

	public boolean hasFifthFeature() {
		return true;
	}

	public boolean hasSixthFeature() {
		return true;
	}

	public boolean hasSeventhFeature() {
		return true;
	}

	public boolean hasEighthFeature() {
		return true;
	}

}
