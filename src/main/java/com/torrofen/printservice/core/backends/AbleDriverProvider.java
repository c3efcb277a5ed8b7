/*
 * Decides whether a discovered printer should use the ABLE driver and builds that driver.
 * findMatchingPrinters returns at most one PrinterInfo2 keyed by the shared driverId,
 * listAllPrinters offers one entry per ableModels name, and either kind of entry can go to
 * createDriver, while createDriverFromModel rebuilds a driver from a stored id and name.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverABLE;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class AbleDriverProvider extends DriverMatcher {
	static String[] ableModels = {
			"Ap1300-BT",
			"Ap1300-BTi",
			"Ap1300-DPBT",
			"Ap1310-BT",
			"Ap1310-BTi",
			"Ap1310-DCBT",
			"Ap1310-DPBT"
	};

	public AbleDriverProvider(Context context) {
		super(context, "internal|||able_systems", "Internal ABLE driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> found = new ArrayList<>();

		int printerType = TYPE_NONE;

		String model = printer.model.toLowerCase().trim();
		// A printer without capabilities, or without a "pdl" entry, gets an empty string so the
		// substring test below never sees null.
		String pdl = printer.capabilities != null ? printer.capabilities.get("pdl") : null;
		if (pdl == null) pdl = "";

		// Matching is by substring on the lowercased, trimmed model, so "Able AP1310-DPBT" hits
		// "ap1310"; the pdl test admits a printer even when its model name has neither prefix.
		if ((printerType == TYPE_NONE) && (model.contains("ap1300") || model.contains("ap1310") || (pdl.indexOf("application/vnd.cups-raster 100 rastertoasl") >= 0))) {
			printerType = TYPE_RASTER;
		}

		if (printerType == TYPE_RASTER) {
			// The label keeps printer.model as reported, not the lowercased copy used for
			// matching.
			found.add(new PrinterInfo2(driverId, printer.model, false, this));
		}

		return found;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();

		for ( int i=0; i<ableModels.length; i++ ) {
			found.add(new PrinterInfo2(driverId, "Able Systems " + ableModels[i], false, this));
		}

		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverABLE(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		// Any id containing driverId is accepted, including ids with text appended after it; every
		// other id yields null.
		if (id.contains(driverId)) {
			return new DriverABLE(id, name, transportBase, context);
		}
		return null;
	}
}
