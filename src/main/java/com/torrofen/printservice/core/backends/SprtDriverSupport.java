/*
 * Matches printers whose model text names an SPRT T9 or T10 or a Keener K-9BT or K-10BT, and
 * builds DriverSPRT drivers for them. findMatchingPrinters gives at most one entry,
 * listAllPrinters gives the four fixed models, and both factory methods create a DriverSPRT with
 * the transport and context.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverSPRT;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class SprtDriverSupport extends DriverMatcher {
	
	/**
	 * Compared as lowercase substrings of the model, and only once "sprt" or "keener" is found in
	 * it.
	 */
	protected static String[] sprtModels = new String[] {
		"T9",  "T10"
	};
	
	protected static String[] keenerModels = new String[] {
		"K-9BT",  "K-10BT"
	};

	public SprtDriverSupport(Context context) {
		super(context, "internal|||sprt", "Internal SPRT driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		int matchType = TYPE_NONE;
		// printer.model must not be null. Example: "SPRT T10 " becomes "sprt t10", which contains
		// "sprt" and "t10", so it matches; "T10" alone lacks the brand and gives an empty list.
		String model = printer.model.toLowerCase().trim();
		if (model.contains("sprt")) {
			for (String testedModel : sprtModels) {
				if (model.contains(testedModel.toLowerCase())) {
					matchType = TYPE_RASTER;
					break;
				}
			}
		}
		
		if (model.contains("keener")) {
			for (String testedModel : keenerModels) {
				if (model.contains(testedModel.toLowerCase())) {
					matchType = TYPE_RASTER;
					break;
				}
			}
		}
		
		if (matchType == TYPE_RASTER) {
			// The label keeps the printer's model in its original case.
			list.add(new PrinterInfo2(driverId, printer.model, false, this));
		}
		return list;
	}

	@Override
	public Driver createDriver(PrinterInfo2 info, TransportBase transport) {
		return new DriverSPRT(info.getDisplayName(), info.getLabel(), transport, context);
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		for (int i = 0; i < sprtModels.length; i++) {
			list.add(new PrinterInfo2(driverId, "SPRT "+sprtModels[i], false, this));
		}
		for (int i = 0; i < keenerModels.length; i++) {
			list.add(new PrinterInfo2(driverId, "Keener "+keenerModels[i], false, this));
		}
		return list;
	}

	@Override
	public Driver createDriverFromModel(String id, String model,
			TransportBase transport) {
		
		// Case-insensitive containment, so an id such as "INTERNAL|||SPRT.x" also creates a
		// driver.
		if (id.toLowerCase().contains(driverId.toLowerCase())) {
			return new DriverSPRT(id, model, transport, context);
		} else {
			return null;
		}
	}

}
