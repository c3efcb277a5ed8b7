/*
 * Matches PlanOn PrintStik devices by keywords in the printer's model string and produces a
 * DriverPlanon for them. A match yields a single entry under the bare driverId with no variant
 * suffix. createDriverFromModel accepts that id through a contains test.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPlanon;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class PlanonPrintStikDriverFactory extends DriverMatcher {
	
	public PlanonPrintStikDriverFactory(Context context) {
		super(context, "internal|||planon_printstik", "Internal PrintStik driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		int matchingType = TYPE_NONE;
		
		// Reads printer.model directly rather than the inherited fields; lowercasing and trimming
		// make the keyword tests case-insensitive.
		String modelText = printer.model.toLowerCase().trim();
		
		// "planon" must appear together with any of four spellings; e.g. "PlanOn PrintStik PS900"
		// becomes "planon printstik ps900" and matches.
		if (modelText.contains("planon") && (modelText.contains("printstik") || modelText.contains("printstick") || modelText.contains("printerstik") || modelText.contains("printerstick"))) {
			matchingType = TYPE_RASTER;
		}
		
		if (matchingType == TYPE_RASTER) {
			// The display name is the model string as the printer reported it, not the lowercased
			// text.
			result.add(new PrinterInfo2(driverId, printer.model, false, this));
		}
		
		return result;
		
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		
		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		// A single fixed entry for manual selection.
		result.add(new PrinterInfo2(driverId, "PlanOn PrintStik", false, this));
		
		return result;
		
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverPlanon(printer.getDisplayName(), printer.getLabel(), transport, context);
	}
	
	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		if (driver.contains(driverId)) {
			result = new DriverPlanon(driver, model, transport, context);
		}
		return result;
	}

}
