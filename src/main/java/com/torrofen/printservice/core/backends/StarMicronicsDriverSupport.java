/*
 * Recognizes Star Micronics printers from the model string and builds DriverStarmicronics drivers.
 * A match needs both brand words and one listed model. The resulting id may carry port details
 * taken from the printer's capabilities, and createDriverFromModel accepts any id that contains
 * the base driverId, extended ones included.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverStarmicronics;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class StarMicronicsDriverSupport extends DriverMatcher {
	
	/**
	 * In this file the three arrays are checked alike in findMatchingPrinters and listed alike in
	 * listAllPrinters.
	 */
	public static String[] genericModels = new String[] {
			"SM-L200",
			"SM-S220",
			"SM-S230",
	};

	public static String[] t300Models = new String[] {
			"SM-T300",
	};

	public static String[] t400Models = new String[] {
			"SM-T400",
	};

	public StarMicronicsDriverSupport(Context context) {
		super(context, "internal|||starmicronics", "Generic Star Micronics driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		int matchType = TYPE_NONE;
		// Example: "Star Micronics SM-T300i" becomes "star micronics sm-t300i", which holds both
		// brand words and "sm-t300", so it matches. The label stored below is this lowercased
		// form.
		String model = printer.model.toLowerCase().trim();
		String driverIdExt = driverId;

		if (model.toLowerCase().contains("star") && model.toLowerCase().contains("micronics")) {
			boolean hasValidModel = false;

			for (String testedModel : genericModels) {
				if (model.toLowerCase().contains(testedModel.toLowerCase())) {
					hasValidModel = true;
					break;
				}
			}

			for (String testedModel : t300Models) {
				if (model.toLowerCase().contains(testedModel.toLowerCase())) {
					hasValidModel = true;
					break;
				}
			}

			for (String testedModel : t400Models) {
				if (model.toLowerCase().contains(testedModel.toLowerCase())) {
					hasValidModel = true;
					break;
				}
			}

			if (hasValidModel) {
				matchType = TYPE_RASTER;

				// With capabilities {portName: "p", portSettings: "s"} the id becomes driverId +
				// ".portName:p.portSettings:s"; a missing key appends the text "null".
				if (printer.capabilities != null) {
					driverIdExt += ".portName:";
					driverIdExt += printer.capabilities.get("portName");
					driverIdExt += ".portSettings:";
					driverIdExt += printer.capabilities.get("portSettings");
				}
			}
		}
		
		if (matchType == TYPE_RASTER) {
			list.add(new PrinterInfo2(driverIdExt, model, false, this));
		}
		return list;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		// Six entries: a generic one followed by each listed model, all with the flag true.
		list.add(new PrinterInfo2(driverId, "Generic StarMicronics driver", true, this));
		for (String testedModel : genericModels) {
			list.add(new PrinterInfo2(driverId, "StarMicronics " + testedModel, true, this));
		}
		for (String testedModel : t300Models) {
			list.add(new PrinterInfo2(driverId, "StarMicronics " + testedModel, true, this));
		}
		for (String testedModel : t400Models) {
			list.add(new PrinterInfo2(driverId, "StarMicronics " + testedModel, true, this));
		}
		return list;
	}

	@Override
	public Driver createDriver(PrinterInfo2 info, TransportBase transport) {
		return new DriverStarmicronics(info.getDisplayName(), info.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String model,
			TransportBase transport) {
		
		// Case-sensitive, unlike SprtDriverSupport; extended ids still match because they start
		// with driverId.
		if (id.contains(driverId)) {
			return new DriverStarmicronics(id, model, transport, context);
		} else {
			return null;
		}
	}

}
