/*
 * Matches Datamax O'Neil label printers to DriverDatamax by searching the printer's model, title
 * and a "manufacturer model" string built from its capability map. At most one entry is returned,
 * always with the same label, and the catalogue lists that same printer flagged true.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverDatamax;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class DatamaxDriverProvider extends DriverMatcher {

	public DatamaxDriverProvider(Context context) {
		super(context, "internal|||generic_datamax", "Internal generic Datamax O'Neil", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		printerInfoList.add(new PrinterInfo2(driverId, "Datamax O'Neil microFlash", true, this));
		return printerInfoList;
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// printer.model and printer.title are dereferenced here, so both must be non-null.
		String searchModel = printer.model.toLowerCase().trim();
		String searchTitle = printer.title.toLowerCase().trim();

		// building "manufacturer model" from the device capabilities, USB values preferred
		String printerType = null;
		// The MFG and MDL values are each optional; if both are missing printerType stays null and
		// only the model and title are searched.
		if (printer.capabilities != null) {
			String manufacturer = printer.capabilities.get("usb_MFG");
			if (manufacturer == null) {
				manufacturer = printer.capabilities.get("MFG");
			}
			String printerModel = printer.capabilities.get("usb_MDL");
			if (printerModel == null) {
				printerModel = printer.capabilities.get("MDL");
			}
			if (manufacturer != null) {
				if (manufacturer.equalsIgnoreCase("Hewlett-Packard") || manufacturer.equalsIgnoreCase("Hewlett Packard"))
					manufacturer = "HP"; // normalize Hewlett-Packard to "HP"
				printerType = manufacturer.toLowerCase();
			}
			if (printerModel != null) {
				printerModel = printerModel.toLowerCase();				
				// A model that already starts with the manufacturer is used alone, avoiding a
				// doubled name: MFG "Hewlett-Packard" with MDL "HP DeskJet" gives "hp deskjet",
				// whereas "Datamax" with "E-4204" gives "datamax e-4204". An empty manufacturer
				// skips the prefix test, so the result starts with a space.
				if (printerType == null || (printerType.length() > 0 && printerModel.startsWith(printerType))) {
					printerType = printerModel;
				} else {
					printerType = printerType + " " + printerModel;
				}
			}
		}

		// Both branches add the same entry; the first catches "generic datamax" prefixes and
		// "o'neil" or "datamax" in the model, the second catches "datamax" anywhere in the title
		// or the built type.
		if ((searchModel != null && searchModel.startsWith("generic datamax")) || searchModel.indexOf("o'neil") >= 0 || searchModel.indexOf("datamax") >= 0 || (searchTitle != null && searchTitle.startsWith("generic datamax")) || (printerType != null && printerType.startsWith("generic datamax"))) {
			printerInfoList.add(new PrinterInfo2(driverId, "Datamax O'Neil microFlash", false, this));
		} else {
			if ((searchModel != null && searchModel.toLowerCase().contains("datamax")) || (searchTitle != null && searchTitle.toLowerCase().contains("datamax")) || (printerType != null && printerType.toLowerCase().contains("datamax"))) {
				printerInfoList.add(new PrinterInfo2(driverId, "Datamax O'Neil microFlash", false, this));
			}
		}
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverDatamax(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		if (modelName.contains(driverId)) {
			return new DriverDatamax(modelName, title, transport, context);
		}
		return null;
	}

}
