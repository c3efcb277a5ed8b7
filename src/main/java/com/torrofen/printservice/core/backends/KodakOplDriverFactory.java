/*
 * Decides whether a discovered printer should get the internal OPL driver and which compression
 * variant it uses, by testing the inherited model, title, manufacturer, series, pdl and
 * usbCommandSet fields against two fixed model tables. findMatchingPrinters first requires a Kodak
 * name or an OPL sign. It then searches the JBIG table, and only if nothing matched there, the
 * gziptok table. It returns at most one entry, whose id ends in "|||JBIG" or "|||gziptok".
 * listAllPrinters offers every table entry for manual choice, and both create methods build a
 * DriverOPL with the given transport and the factory's context.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverOPL;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class KodakOplDriverFactory extends DriverMatcher {
	
	/**
	 * Models served by the gziptok variant; this table is searched only when no JBIG entry
	 * matched.
	 */
	static String[] gziptokModels = new String[] {
		"5100", 
		"5300", 
		"5500", 
		"ESP-3", 
		"ESP 3200 Series", 
		"ESP 5", 
		"ESP 5200 Series", 
		"ESP 7", 
		"ESP 7200 Series", 
		"ESP 9", 
		"ESP 9200 Series"
	};

	/**
	 * Models served by the JBIG variant; a hit here takes precedence over any gziptok hit.
	 */
	static String[] jbigModels = new String[] {
		"ESP 1.2",
		"ESP 3.2",
		"ESP C110",
		"ESP C115",
		"ESP C310",
		"ESP C315",
		"ESP Office 2150 Series",
		"ESP Office 2170 Series",
		"ESP Office 4100 Series",
		"ESP Office 6100 Series",
		"HERO 2.2",
		"HERO 3.1",
		"HERO 4.2", 
		"HERO 5.1",
		"HERO 7.1",
		"HERO 9.1",
		"OFFICE HERO 6.1"
	};
	
	public KodakOplDriverFactory(Context context) {
		super(context, "internal|||generic_opl", "Internal OPL driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		// Runs before any matching; the tests below read the inherited fields rather than printer
		// directly.
		selectGenericDriver(printer);

		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		int matchingType = TYPE_NONE;
		
		// The startsWith tests are case-sensitive, so only a lowercase "kodak" prefix passes them;
		// otherwise an OPL media type in pdl or "OPL" in the USB command set is enough.
		if ((model != null && model.startsWith("kodak")) || (title != null && title.startsWith("kodak"))
				|| (manufacturer != null && manufacturer.startsWith("kodak")) || pdl.indexOf("application/vnd.ek-opl") >= 0 
				|| usbCommandSet.indexOf("OPL") >= 0) 
		{	
			
			String displayName = null;
			
			boolean jbig = false;
			
			// "Series" entries are matched by their prefix before the first '0'
			for (int i = 0; i < jbigModels.length; i++) {
				String shortModelName = jbigModels[i];
				if (shortModelName.endsWith("Series")) {
					// Example: "ESP Office 2150 Series" has its first '0' at index 14, giving "esp
					// office 215" after lowercasing; "ESP 3200 Series" cuts at index 6 to "esp
					// 32".
					int index = shortModelName.indexOf("0");
					if (index > 0) {
						shortModelName = shortModelName.substring(0, index);
					}
				}
				shortModelName = shortModelName.toLowerCase().trim();
				// indexOf must be greater than 0, so the short name has to appear after the first
				// character, as "esp c310" does at index 6 of "kodak esp c310"; with no break, the
				// last matching entry sets displayName.
				if ((model != null && model.toLowerCase().indexOf(shortModelName) > 0) 
						|| (series != null && series.toLowerCase().indexOf(shortModelName) > 0) 
						|| (title != null && title.toLowerCase().indexOf(shortModelName) > 0) 
						|| (manufacturer != null && manufacturer.toLowerCase().indexOf(shortModelName) > 0)
				) {
					jbig = true;
					displayName = shortModelName;
					matchingType = TYPE_RASTER;
				}
			}
			
			// Repeats the JBIG pass with identical tests, so it leaves jbig, displayName and
			// matchingType as the first pass set them.
			for (int i = 0; i < jbigModels.length; i++) {
				String shortModelName = jbigModels[i];
				if (shortModelName.endsWith("Series")) {
					int index = shortModelName.indexOf("0");
					if (index > 0) {
						shortModelName = shortModelName.substring(0, index);
					}
				}
				shortModelName = shortModelName.toLowerCase().trim();
				if ((model != null && model.toLowerCase().indexOf(shortModelName) > 0) 
						|| (series != null && series.toLowerCase().indexOf(shortModelName) > 0) 
						|| (title != null && title.toLowerCase().indexOf(shortModelName) > 0) 
						|| (manufacturer != null && manufacturer.toLowerCase().indexOf(shortModelName) > 0)
				) {
					jbig = true;
					displayName = shortModelName;
					matchingType = TYPE_RASTER;
				}
			}
			
			// Reached with matchingType still TYPE_NONE only when no JBIG entry matched, so jbig
			// stays false for any gziptok hit.
			if (matchingType != TYPE_RASTER) {
				for (int i = 0; i < gziptokModels.length; i++) {
					String shortModelName = gziptokModels[i];
					if (shortModelName.endsWith("Series")) {
						int index = shortModelName.indexOf("0");
						if (index > 0) {
							shortModelName = shortModelName.substring(0, index);
						}
					}
					shortModelName = shortModelName.toLowerCase().trim();
					if ((model != null && model.toLowerCase().indexOf(shortModelName) > 0) 
							|| (series != null && series.toLowerCase().indexOf(shortModelName) > 0) 
							|| (title != null && title.toLowerCase().indexOf(shortModelName) > 0) 
							|| (manufacturer != null && manufacturer.toLowerCase().indexOf(shortModelName) > 0)
					) {
						displayName = shortModelName;
						matchingType = TYPE_RASTER;
					}
				}
			}
			
			if (matchingType == TYPE_RASTER) {
				// Example: a JBIG hit gives "internal|||generic_opl|||JBIG", and the display name
				// is the lowercased short form such as "esp c310".
				String id = driverId + (jbig ? "|||JBIG" : "|||gziptok");
				result.add(new PrinterInfo2(id, displayName, false, this));
			}
			
		}
		
		return result;
		
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		
		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		// 11 gziptok entries come first, then 17 JBIG entries, 28 in all, each labelled "Kodak "
		// plus the raw table name with no prefix cutting.
		for (int i = 0; i < gziptokModels.length; i++) {
			result.add(new PrinterInfo2(driverId + "|||gziptok", "Kodak " + gziptokModels[i], false, this));
		}
		
		for (int i = 0; i < jbigModels.length; i++) {
			result.add(new PrinterInfo2(driverId + "|||JBIG", "Kodak " + jbigModels[i], false, this));
		}
		
		return result;
		
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverOPL(printer.getDisplayName(), printer.getLabel(), transport, context);
	}
	
	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		// contains rather than equals, so ids carrying the "|||JBIG" or "|||gziptok" suffix are
		// accepted; an id without driverId yields null.
		if (driver.contains(driverId)) {
			result = new DriverOPL(driver, model, transport, context);
		}
		return result;
	}
	
}
