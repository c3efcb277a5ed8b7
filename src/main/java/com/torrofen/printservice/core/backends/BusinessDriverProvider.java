/*
 * Supplies drivers for printers reached through a business backend. Matching never inspects the
 * printer and always offers one entry, and the catalogue stays empty. Driver creation picks
 * DriverTeamprinter whenever the transport is an HttpTransport and DriverBusiness otherwise.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBusiness;
import com.torrofen.printservice.core.driver.DriverTeamprinter;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class BusinessDriverProvider extends DriverMatcher {

	public BusinessDriverProvider(Context context) {
		super(context, "internal|||business", "Business printers driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		// Returns an empty list, so these drivers appear only through findMatchingPrinters.
		return new ArrayList<PrinterInfo2>();
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// The id is driverId plus "|||" and the printer title, so createDriverFromModel's
		// contains(driverId) test later accepts it.
		printerInfoList.add(new PrinterInfo2(driverId+"|||"+printer.title, manufacturerName, false, this));
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		if (transport instanceof HttpTransport) {
			return new DriverTeamprinter(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
		}
		return new DriverBusiness(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		// The HTTP check comes before the id test, so any model name gets DriverTeamprinter on an
		// HttpTransport; other transports return null unless the name contains driverId.
		if (transport instanceof HttpTransport) {
			return new DriverTeamprinter(modelName, title, transport, context);
		}
		if (modelName.contains(driverId)) {
			return new DriverBusiness(modelName, title, transport, context);
		}
		return null;
	}

}
