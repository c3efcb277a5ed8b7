/*
 * Offers DriverN5 for printers that report the id N5USB, and lists one N5 entry. Matching ignores
 * model, title and the inherited match fields.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverN5;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class N5DriverProvider extends DriverMatcher {

	public N5DriverProvider(Context context) {
		super(context, "internal N5 driver", "Internal N5 driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		// Adds one entry per element of printer.id equal to N5USB, so a repeated id gives repeated
		// entries. The comparison is case-sensitive.
		for (String id:printer.id) {
			if (id.equals("N5USB")) {
				result.add(new PrinterInfo2(driverId, "N5", false, this));
			}
		}

		return result;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		result.add(new PrinterInfo2(driverId, "N5", false, this));
		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverN5(printer.getDisplayName(), printer.getLabel(), transport, context);
	}
	
	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Null for ids not containing driverId.
		if (id.contains(driverId)) {
			return new DriverN5(id, model, transport, context);
		}
		
		return null;
	}

}
