/*
 * Offers the Canon CAPT driver for LBP laser printers, switching to a "v3" variant of the driver
 * id when a name shows an LBP6 model; creation builds DriverCanonLBP for either id.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCanonLBP;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class CanonLbpDriverProvider extends DriverMatcher {

	public CanonLbpDriverProvider(Context context) {
		super(context, "internal|||generic_capt", "Canon LBP (CAPT)", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// The catalogue holds only this generic entry, flagged true.
		printerInfoList.add(new PrinterInfo2(driverId, "Generic Canon LBP (CAPT)", true, this));
		return printerInfoList;
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		selectGenericDriver(printer);

		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// Reads the model, title and manufacturer fields after selectGenericDriver has run; one of
		// them must start with "canon lbp", or the model with "generic canon lbp".
		if (model.startsWith("generic canon lbp") || model.startsWith("canon lbp") || (title != null && title.startsWith("canon lbp")) || (manufacturer != null && manufacturer.startsWith("canon lbp"))) {

			int type = TYPE_POSTSCRIPT;
			
			// checking whether the printer is from the LBP6 line
			String id = driverId;
			// indexOf must be greater than zero, so "lbp6" counts only after the first character:
			// "canon lbp6000" gives 6 and selects the id driverId + "v3".
			boolean isLBP6 = model.indexOf("lbp6") > 0;
			if (title != null) {
				isLBP6 |= title.indexOf("lbp6") > 0;
			}
			if (manufacturer != null) {
				isLBP6 |= manufacturer.indexOf("lbp6") > 0;
			}
			if (isLBP6) {
				id += "v3";
			}

			// type is fixed to TYPE_POSTSCRIPT, so every printer passing the name test gets one
			// entry with the flag false.
			if (type == TYPE_RASTER || type == TYPE_PCL || type == TYPE_POSTSCRIPT) {
				PrinterInfo2 pi = new PrinterInfo2(id, "Internal Generic Canon LBP (CAPT)", (type == TYPE_PCL), this);
				printerInfoList.add(pi);
			}
		}
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverCanonLBP(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		// contains(driverId) also accepts the "v3" ids, since they begin with driverId.
		if (modelName.contains(driverId)) {
			return new DriverCanonLBP(modelName, title, transport, context);
		}
		return null;
	}

}
