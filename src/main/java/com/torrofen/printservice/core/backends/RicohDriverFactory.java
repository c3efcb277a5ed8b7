/*
 * Matches three Ricoh Aficio models by the printer's model string and creates DriverRicoh
 * instances under the bare driverId. listAllPrinters exposes the same three names for manual
 * choice.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverRicoh;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class RicohDriverFactory extends DriverMatcher {

	static String[] ricohModels = {
		"Aficio SP 100",
		"Aficio SP 111",
		"Aficio SP 204"
	};

	public RicohDriverFactory(Context context) {
		super(context, "internal|||generic_ricoh_jbig", "Internal Ricoh driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {

		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		int matchingType = TYPE_NONE;

		String modelText = printer.model.toLowerCase().trim();

		String displayName = null;

		// Only the lowercased, trimmed model is checked; title, series and manufacturer play no
		// part here.
		if (modelText.startsWith("ricoh")) {
			for (int i = 0; i < ricohModels.length; i++) {
				String fullModelName = "Ricoh " + ricohModels[i];
				// modelText starts with "ricoh", and "ricoh" occurs only at the front of each full
				// name, so endsWith succeeds only when modelText is the whole lowercased name.
				// E.g. " Ricoh Aficio SP 111" becomes "ricoh aficio sp 111" and matches, while
				// "ricoh sp 111" does not.
				if (fullModelName.toLowerCase().endsWith(modelText)) {
					matchingType = TYPE_RASTER;
					displayName = fullModelName;
				}
			}
		}

		if (matchingType == TYPE_RASTER) {
			// The display name uses the table's capitalisation rather than the reported model
			// text.
			result.add(new PrinterInfo2(driverId, displayName, false, this));
		}

		return result;

	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {

		ArrayList<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		for (int i = 0; i < ricohModels.length; i++) {
			result.add(new PrinterInfo2(driverId, "Ricoh " + ricohModels[i], false, this));
		}

		return result;

	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverRicoh(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String driver, String model, TransportBase transport) {
		Driver result = null;
		if (driver.contains(driverId)) {
			// A substring test on the id; any id without driverId yields null.
			result = new DriverRicoh(driver, model, transport, context);
		}
		return result;
	}

}
