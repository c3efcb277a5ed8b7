/*
 * Recognises the Daruma DRM-380 receipt printer for the DriverESCPOS driver. The printer's model,
 * title and a "manufacturer model" string built from its capabilities are each compared with that
 * one name. A match produces the same single entry the catalogue lists, flagged false in both
 * places.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverESCPOS;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class EscposDriverProvider extends DriverMatcher {

	public EscposDriverProvider(Context context) {
		super(context, "internal|||escpos", "Internal ESC/POS driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		printerInfoList.add(new PrinterInfo2(driverId, "Daruma DRM-380", false, this));
		return printerInfoList;
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// Dereferenced without a check, so the printer must supply a non-null model and title.
		String searchModel = printer.model.toLowerCase().trim();
		String searchTitle = printer.title.toLowerCase().trim();

		// building "manufacturer model" from the device capabilities, USB values preferred
		String printerType = null;
		// USB capability keys take precedence over the plain MFG and MDL keys.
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
				// MFG "Daruma" with MDL "DRM-380" gives "daruma drm-380", which matches below; an
				// MDL of "Daruma DRM-380" is used alone since it already starts with the
				// manufacturer.
				if (printerType == null || (printerType.length() > 0 && printerModel.startsWith(printerType))) {
					printerType = printerModel;
				} else {
					printerType = printerType + " " + printerModel;
				}
			}
		}

		// Equality is whole-string, so "daruma drm-380 plus" or a padded capability value does not
		// match; the model and title were already trimmed.
		if (searchModel.equalsIgnoreCase("daruma drm-380") || searchTitle.equalsIgnoreCase("daruma drm-380") || (printerType != null && printerType.equalsIgnoreCase("daruma drm-380"))) {
			printerInfoList.add(new PrinterInfo2(driverId, "Daruma DRM-380", false, this));
		}
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverESCPOS(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		if (modelName.contains(driverId)) {
			return new DriverESCPOS(modelName, title, transport, context);
		}
		return null;
	}

}
