/*
 * Matches dot-matrix models to DriverOKI by searching up to four lowercased names: printer.model,
 * its part before " series", printer.title, and a name built from the device's manufacturer and
 * model capabilities. One of these names must start with the series prefix; then a known model
 * number sets the display name of the single entry. listAllPrinters puts a generic entry ahead of
 * one entry per number.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverOKI;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class OkiDriverProvider extends DriverMatcher {

	/**
	 * Order matters: when names contain several of these numbers, the last one in this array wins.
	 */
	static String[] modelNumbers = { "186", "320", "420", "600", "1120" };

	public OkiDriverProvider(Context context) {
		super(context, "internal|||generic_oki9pin", "Internal generic OKI ML", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		
		int currentMatch = TYPE_NONE;
		int index;
		
		String modelName = printer.model.toLowerCase().trim();
		String modelName2 = null;
		// Example: "abc series" gives modelName2 "abc"; a name without " series" leaves it null.
		index = modelName.indexOf(" series");
		if (index >= 0) {
			modelName2 = modelName.substring(0, index).trim();
		}
		// printer.title must be non-null, since it is lowercased here.
		String printerTitle = printer.title.toLowerCase().trim();
		String modelNameFB = null;
		if (printer.capabilities != null) {
			// The USB-prefixed keys take precedence over the plain MFG and MDL keys.
			String manufacturer = printer.capabilities.get("usb_MFG");
			if (manufacturer == null) manufacturer = printer.capabilities.get("MFG");
			String deviceURIModelBackend = printer.capabilities.get("usb_MDL");
			if (deviceURIModelBackend == null) deviceURIModelBackend = printer.capabilities.get("MDL");
			if (manufacturer != null) {
				// Two long spellings of one vendor collapse to its short form before lowercasing.
				if ((manufacturer.equalsIgnoreCase("Hewlett-Packard")) || (manufacturer.equalsIgnoreCase("Hewlett Packard"))) {
					manufacturer = "HP";
				}
				modelNameFB = manufacturer.toLowerCase();
			}
			if (deviceURIModelBackend != null) {
				deviceURIModelBackend = deviceURIModelBackend.toLowerCase();
				// The manufacturer is prefixed unless the model already starts with it; for
				// example, MFG "Acme" and MDL "X 1" give "acme x 1". An empty manufacturer still
				// adds a leading space.
				if ((modelNameFB == null) || (modelNameFB.length() <= 0) || (!deviceURIModelBackend.startsWith(modelNameFB))) {
					if (modelNameFB != null) {
						deviceURIModelBackend = modelNameFB + " " + deviceURIModelBackend;
					}
				}
				// Without a model value, modelNameFB stays the lowercased manufacturer alone.
				modelNameFB = deviceURIModelBackend;
			}
		}
		if ((modelName.startsWith("oki ml")) || 
				(modelName2 != null && modelName2.startsWith("oki ml")) || 
				(printerTitle != null && printerTitle.startsWith("oki ml")) || 
				(modelNameFB != null && modelNameFB.startsWith("oki ml"))) {
			String deviceURIModel = null;
			for (int i = 0; i < modelNumbers.length; i++) {
				String modelNumber = modelNumbers[i];
				// indexOf must be above 0, so a number at the very start of a name does not count.
				if ((modelName.indexOf(modelNumber) > 0) || 
						(modelName2 != null && modelName2.indexOf(modelNumber) > 0) || 
						(printerTitle != null && printerTitle.indexOf(modelNumber) > 0) || 
						(modelNameFB != null && modelNameFB.indexOf(modelNumber) > 0)) {
					// The loop does not stop here, so a later matching number overwrites an
					// earlier one.
					currentMatch = TYPE_RASTER;
					deviceURIModel = OkiDriverProvider.modelNumbers[i];
					deviceURIModel = "OKI ML " + deviceURIModel;
				}
			}
			if (currentMatch == TYPE_RASTER) {
				result.add(new PrinterInfo2(driverId, deviceURIModel, false, this));
			}
		}
		return result;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		// The generic entry is the only one listed with a true flag.
		result.add(new PrinterInfo2(driverId, "Generic OKI ML (9 pin dot matrix)", true, this));
		for (int i = 0; i < modelNumbers.length; i++) result.add(new PrinterInfo2(driverId, "OKI ML " + modelNumbers[i], false, this));
		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverOKI(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Null for ids not containing driverId.
		if (id.contains(driverId)) {
			return new DriverOKI(id, model, transport, context);
		}
		
		return null;
	}

}
