/*
 * Matches printers against the Brother names in pjmwModels and builds DriverBrotherPJMWRJ
 * instances. findMatchingPrinters derives its own lowercased model, series, title and manufacturer
 * strings from the Printer and its capabilities, then compares them with each table name;
 * listAllPrinters lists the same table, and both create methods return the same driver class.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBrotherPJMWRJ;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BrotherPjmwDriverProvider extends DriverMatcher {

	protected static String[] pjmwModels = {
			"PJ-622",
			"PJ-623",
			"PJ-662",
			"PJ-663",
			"PJ-722",
			"PJ-723",
			"PJ-762",
			"PJ-763",
			"PJ-763MFi",
			"PJ-773",
			"MW-120",
			"MW-140BT",
			"MW-145BT",
			"MW-260",
			"RJ-4030",
			"RJ-4040",
			"QL-710W",
			"QL-720NW",
	};

	public BrotherPjmwDriverProvider(Context context) {
		super(context, "internal|||brother_pjmw", "Internal PJ/MW driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> found = new ArrayList<>();

		int printerType = TYPE_NONE;
		String printerModel = null;

		// printer.model and printer.title are dereferenced directly, so both must be non-null.
		String model = printer.model.toLowerCase().trim();
		// Strips a " series" suffix, e.g. "brother pj-763 series" becomes "brother pj-763"; null
		// when the model has none.
		String model_series = model.indexOf(" series")>=0 ? model.substring(0, model.indexOf(" series")).trim() : null;
		String title = printer.title.toLowerCase().trim();
		String manufacturer = null;
		Hashtable<String,String> caps = printer.capabilities;
		if (caps != null) {
			// The USB-prefixed keys take priority over the plain MFG and MDL keys.
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mode = printer.capabilities.get("usb_MDL");
			if (mode == null) mode = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard")) mfg = "HP";
				manufacturer = mfg.toLowerCase();
			}
			if (mode != null) {
				mode = mode.toLowerCase();
				// Because && binds tighter than ||, MDL alone is used when MFG is absent or MDL
				// already starts with it; otherwise the two are joined with a space. Example: MFG
				// "Brother" with MDL "PJ-763" gives "brother pj-763", and MDL "Brother PJ-763"
				// gives the same.
				if (manufacturer == null || manufacturer.length() > 0 && mode.startsWith(manufacturer)) {
					manufacturer = mode;
				} else {
					manufacturer = manufacturer + " " + mode;
				}
			}
		}

		if (model.startsWith("brother") || title != null && title.startsWith("brother") || manufacturer != null && manufacturer.startsWith("brother")) {
			// Comparison is whole-string, ignoring case, and the loop has no break, so if several
			// names matched the last one would be kept.
			for ( int i=0; i<pjmwModels.length; i++ ) {
				String name = "Brother " + pjmwModels[i];

				if (
						name.equalsIgnoreCase(model)
						|| (model_series != null) && (name.equalsIgnoreCase(model_series))
						|| name.equalsIgnoreCase(title)
						|| name.equalsIgnoreCase(manufacturer)
				) {
					printerType = TYPE_RASTER;
					printerModel = name;
				}
			}
		}

		if (printerType == TYPE_RASTER) {
			// The id is plain driverId, and the label is the table name with its original casing.
			found.add(new PrinterInfo2(driverId, printerModel, false, this));
		}

		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverBrotherPJMWRJ(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();

		for ( int i=0; i<pjmwModels.length; i++ ) {
			found.add(new PrinterInfo2(driverId, "Brother " +pjmwModels[i], false, this));
		}

		return found;
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		if (id.contains(driverId)) {
			return new DriverBrotherPJMWRJ(id, name, transportBase, context);
		}
		return null;
	}
}
