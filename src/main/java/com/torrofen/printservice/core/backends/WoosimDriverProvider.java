/*
 * Offers the generic Woosim driver when a printer's model, title or manufacturer starts with
 * "woosim". findMatchingPrinters calls selectGenericDriver(printer), then tests those inherited
 * fields and returns at most one entry with the plain driverId. listAllPrinters adds one catalogue
 * entry, and both create methods return DriverWoosim.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverWoosim;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class WoosimDriverProvider extends DriverMatcher {

	public WoosimDriverProvider(Context context) {
		super(context, "internal|||generic_woosim", "Internal generic Woosim", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		selectGenericDriver(printer);

		List<PrinterInfo2> found = new ArrayList<>();

		// The prefix tests are case-sensitive, so they match only lowercase text; "generic woosim"
		// catches catalogue-style model names.
		if (
				(model != null && (model.startsWith("generic woosim") || model.startsWith("woosim")))
				|| (title != null && title.startsWith("woosim"))
				|| (manufacturer != null && manufacturer.startsWith("woosim"))
		)
			found.add(new PrinterInfo2(WoosimDriverProvider.this.driverId, "Woosim", false, this));

		return found;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();
		// The catalogue entry differs from a matched one in its label and in passing true as the
		// third argument.
		found.add(new PrinterInfo2(WoosimDriverProvider.this.driverId, "Woosim Mobile printer", true, this));
		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverWoosim(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		if (id.contains(driverId)) {
			return new DriverWoosim(id, name, transportBase, context);
		}
		return null;
	}
}
