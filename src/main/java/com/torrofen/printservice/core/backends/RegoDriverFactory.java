/*
 * Matches Rego printers in two stages. A prefix gate checks the model, title or manufacturer. Then
 * "Rego " plus each table entry is compared exactly, ignoring case, against the model, series,
 * title and manufacturer. A match produces one entry with the bare driverId and the table's
 * spelling of the name, and the create methods build a DriverRego.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverRego;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class RegoDriverFactory extends DriverMatcher {
	
	protected static String[] regoModels = {
			"RG-MLP80A", 
			"RG-MDP58B", 
			"RG-MTP58B", 
			"RG-MTP80B"
	};

	public RegoDriverFactory(Context context) {
		super(context, "internal|||rego", "Internal Rego driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		int matchingType = TYPE_NONE;
		
		String modelText = printer.model.toLowerCase().trim();
		
		String displayName = null;
		
		// Only the model is lowercased here, so title and manufacturer must begin with a lowercase
		// "rego" to pass the gate.
		if (modelText.startsWith("rego") || (title != null && title.startsWith("rego")) || (manufacturer != null && manufacturer.startsWith("rego"))) {
			for (int i = 0; i < regoModels.length; i++) {
				String fullModelName = "Rego " + regoModels[i];
				// Full equality rather than a substring, e.g. model "REGO rg-mtp58b" lowercases to
				// "rego rg-mtp58b", which equals "Rego RG-MTP58B" ignoring case. A null series,
				// title or manufacturer simply compares unequal, and with no break the last
				// matching entry wins.
				if (fullModelName.equalsIgnoreCase(modelText) || fullModelName.equalsIgnoreCase(series) || fullModelName.equalsIgnoreCase(title) || fullModelName.equalsIgnoreCase(manufacturer)) {
					matchingType = TYPE_RASTER;
					displayName = fullModelName;
				}
			}
		}
		
		if (matchingType == TYPE_RASTER) {
			// displayName comes from the table, so the list's capitalisation is shown whatever
			// case the device reported.
			result.add(new PrinterInfo2(driverId, displayName, false, this));
		}
		
		return result;
		
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		
		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		for (int i = 0; i < regoModels.length; i++) {
			result.add(new PrinterInfo2(driverId, "Rego " + regoModels[i], false, this));
		}
		
		return result;
		
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverRego(printer.getDisplayName(), printer.getLabel(), transport, context);
	}
	
	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		if (driver.contains(driverId)) {
			result = new DriverRego(driver, model, transport, context);
		}
		return result;
	}
	
}
