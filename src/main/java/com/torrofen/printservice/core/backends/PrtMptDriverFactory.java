/*
 * Recognises PRT MPT printers from the model string and creates DriverPRT instances. The mptModels
 * table feeds only listAllPrinters and is not consulted during matching. Every entry shares the
 * bare driverId, so entries differ only by display name.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPRT;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class PrtMptDriverFactory extends DriverMatcher {
	
	protected static String[] mptModels = {
		"MPT-II",
		"MPT-III"
	};

	public PrtMptDriverFactory(Context context) {
		super(context, "internal|||prt_mpt", "Internal PRT driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		int matchingType = TYPE_NONE;
		
		String modelText = printer.model.toLowerCase().trim();
		
		// Both substrings may appear anywhere and in either order; e.g. "PRT MPT-II" becomes "prt
		// mpt-ii" and matches, as do the listed names "PRT MPT-II" and "PRT MPT-III".
		if (modelText.contains("prt") && modelText.contains("mpt")) {
			matchingType = TYPE_RASTER;
		}
		
		if (matchingType == TYPE_RASTER) {
			result.add(new PrinterInfo2(driverId, printer.model, false, this));
		}
		
		return result;
		
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverPRT(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		
		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		for (int i = 0; i < mptModels.length; i++) {
			// One entry per table model, labelled "PRT " plus the model name.
			result.add(new PrinterInfo2(driverId, "PRT " + mptModels[i], false, this));
		}
		
		return result;
		
	}
	
	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		// Returns null when driverId does not occur in the given id.
		if (driver.contains(driverId)) {
			result = new DriverPRT(driver, model, transport, context);
		}
		return result;
	}

}
