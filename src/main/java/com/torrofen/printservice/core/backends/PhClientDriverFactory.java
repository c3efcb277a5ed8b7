/*
 * Offers the PrintHand client driver for any printer. findMatchingPrinters never filters,
 * listAllPrinters returns nothing, and both create methods build a DriverPHClient.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPHClient;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class PhClientDriverFactory extends DriverMatcher {
	
	public PhClientDriverFactory(Context context) {
		super(context, "internal|||phClient", "PrintHand client driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		// Always exactly one entry, with the printer's title appended to the id, e.g. title
		// "Office" gives "internal|||phClient|||Office"; the display name is the inherited
		// manufacturerName.
		result.add(new PrinterInfo2(driverId + "|||" + printer.title, manufacturerName, false, this));
		
		return result;
		
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		
		// An empty list, so this driver is reached only through matching and never through manual
		// selection.
		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		return result;
		
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverPHClient(printer.getDisplayName(), printer.getLabel(), transport, context);
	}
	
	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		// A substring test, so the title-suffixed ids built by findMatchingPrinters are accepted.
		if (driver.contains(driverId)) {
			result = new DriverPHClient(driver, model, transport, context);
		}
		return result;
	}
	
}
