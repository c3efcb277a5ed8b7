/*
 * Offers a generic Epson ESC/POS driver: the catalogue lists one entry flagged true, matching
 * looks for TM-P80 or ESC/POS markers in the fields set up by selectGenericDriver, and creation
 * yields DriverEpsonESC.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverEpsonESC;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class EpsonEscposDriverProvider extends DriverMatcher {

	public EpsonEscposDriverProvider(Context context) {
		super(context, "internal|||generic_escpos", "Internal generic Epson ESC/POS", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		printerInfoList.add(new PrinterInfo2(driverId, "Internal generic Epson ESC/POS", true, this));
		return printerInfoList;
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		selectGenericDriver(printer);

		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// The checks are case-sensitive, so the model is tried both as "Epson TM-P80" at its start
		// and as "epson tm-p80" anywhere, and "ESC/POS" must appear in upper case. The title must
		// start with the marker, while the manufacturer may contain it anywhere.
		if ((model != null && model.startsWith("Epson TM-P80")) || (model.indexOf("ESC/POS") > 0) || (model.indexOf("ESC/POS") >= 0) || model.indexOf("epson tm-p80") >= 0 || (title != null && title.startsWith("epson tm-p80")) || (manufacturer != null && manufacturer.indexOf("epson tm-p80") >= 0)) {
			printerInfoList.add(new PrinterInfo2(driverId, "Internal Generic Epson ESC/POS", false, this));
		}
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverEpsonESC(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		// Only names containing driverId get a driver; others return null.
		if (modelName.contains(driverId)) {
			return new DriverEpsonESC(modelName, title, transport, context);
		}
		return null;
	}

}
