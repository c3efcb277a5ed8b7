/*
 * Matches one vendor's printers to DriverFujitsu without any asset, using the inherited model,
 * title and manufacturer fields after selectGenericDriver(printer) has run. findMatchingPrinters
 * yields at most one entry, whose flag is true only for a TYPE_PCL match, while listAllPrinters
 * lists the fixed models array.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverFujitsu;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class FujitsuDriverProvider extends DriverMatcher {

	/**
	 * Listed with a fixed prefix; matching checks the same two numbers as lowercase literals.
	 */
	protected static String[] models = {"FTP-628", "FTP-638"};
	
	public FujitsuDriverProvider(Context context) {
		super(context, "internal|||generic_fujitsu", "Internal Fujitsu driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {

	
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		// preMatch stays TYPE_NONE and only serves as the fallback value below.
		int preMatch = TYPE_NONE;
		int currentMatch;
		
		selectGenericDriver(printer);

		if (model.startsWith("generic fujitsu") || 
				(model.startsWith("fujitsu")) || 
				(title != null && title.startsWith("fujitsu")) || 
				(manufacturer != null && manufacturer.startsWith("fujitsu"))) {
			// A vendor-prefix match starts at TYPE_PCL. The generic prefix, or either listed
			// number anywhere in model, raises it to TYPE_RASTER.
			currentMatch = TYPE_PCL;
			boolean foundKonica = false;
			
			if (model.startsWith("generic fujitsu")) {
				currentMatch = TYPE_RASTER;
			}
			
			int foundIndex = model.indexOf("ftp-628");
			if (foundIndex >= 0){
				foundKonica = true;
			}
			foundIndex = model.indexOf("ftp-638");
			if (foundIndex >= 0){
				foundKonica = true;
			}
			
			if (foundKonica){
				currentMatch = TYPE_RASTER;
			}
			
			// A non-positive currentMatch falls back to preMatch, that is TYPE_NONE, which adds no
			// entry.
			if (currentMatch <= 0 || currentMatch < preMatch) {
				currentMatch = preMatch;
			}
		} else {
			currentMatch = preMatch;
		}
		if (currentMatch != TYPE_NONE) {
			result.add(new PrinterInfo2(driverId, model, (currentMatch == TYPE_PCL), this));
		}
	

		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverFujitsu(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		for (int i = 0; i < models.length; i++) result.add(new PrinterInfo2(driverId, "Fujitsu " + models[i], false, this));
		return result;
	}
	
	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Null for ids not containing driverId.
		if (id.contains(driverId)) {
			return new DriverFujitsu(id, model, transport, context);
		}
		
		return null;
	}
	
}
