/*
 * Matches printers to DriverGWP by printer.model alone, without selectGenericDriver or the
 * inherited match fields, and lists the single name in models. A match gives one entry that
 * carries driverId and the printer's own model text.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverGWP;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class GwpDriverProvider extends DriverMatcher {		
	static String[] models = {"GWP-80 Mini Printer"};

	public GwpDriverProvider(Context context) {
		super(context, "internal|||generic_gwp80", "Internal GWP driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		int currentMatch = TYPE_NONE;

		// printer.model must be non-null. Matching uses this lowercased, trimmed copy, while the
		// entry keeps the original text.
		String modelName = printer.model.toLowerCase().trim();

		// Names starting with the generic prefix or with the full listed name match at once. Other
		// names are tested for the model code anywhere in them.
		boolean foundGenGwp80 = modelName.startsWith("generic gwp-80");
		boolean foundGwp80 = modelName.startsWith("gwp-80 mini printer");
		if (foundGenGwp80 || foundGwp80){
			currentMatch = TYPE_RASTER;
		} else{
			boolean foundGwp60 = modelName.indexOf("gwp-80") >= 0;
			foundGwp60 = modelName.indexOf("gwp-80") >= 0;
			if ((foundGwp60) && (currentMatch < 3)){
				currentMatch = TYPE_RASTER;
			}
		}

		if (currentMatch == TYPE_RASTER) {
			result.add(new PrinterInfo2(driverId, printer.model, false, this));
		}	

		return result;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		for (int i = 0; i < models.length; i++) result.add(new PrinterInfo2(driverId, models[i], false, this));
		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverGWP(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Null for ids not containing driverId.
		if (id.contains(driverId)) {
			return new DriverGWP(id, model, transport, context);
		}

		return null;
	}

}
