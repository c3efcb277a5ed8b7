/*
 * Offers the generic URF driver to any printer that reports a "URF" capability.
 * findMatchingPrinters returns one entry whose id carries that value after driverId,
 * listAllPrinters returns a single generic entry, and both create methods return DriverURF.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverURF;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class UrfDriverProvider extends DriverMatcher {

	public UrfDriverProvider(Context context) {
		super(context, "internal|||generic_urf", "Internal URF driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		selectGenericDriver(printer);

		List<PrinterInfo2> found = new ArrayList<>();

		String urf = printer.capabilities != null
			? printer.capabilities.get("URF") : null;
		// Only a missing key is rejected; any present value, empty included, produces an entry.
		// The value follows a "|||" separator, so the id still contains driverId and passes
		// createDriverFromModel.
		if (urf != null) {
			found.add(new PrinterInfo2(driverId + "|||" + urf, "generic urf", true, this));
		}
		return found;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();
		found.add(new PrinterInfo2(UrfDriverProvider.this.driverId, "Generic AirPrint (UNIRAST)", true, this));
		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverURF(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		if (id.contains(driverId)) {
			return new DriverURF(id, name, transportBase, context);
		}
		return null;
	}
}
