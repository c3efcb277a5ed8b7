/*
 * Matches printers to DriverHpSprocket by the lowercased printer.model plus the connection type,
 * and lists one fixed entry. Only a TYPE_RASTER result yields an entry, which carries driverId and
 * the lowercased, trimmed model name rather than the original text.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverHpSprocket;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

/**
 * HpSprocketDriverProvider is a {@link DriverMatcher} that matches HP Sprocket printers
 * to the internal HP Sprocket driver.
 *
 */
public class HpSprocketDriverProvider extends DriverMatcher {

	public HpSprocketDriverProvider(Context context) {
		super(context, "internal|||generic_sprocket", "Internal HP Sprocket driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		int currentMatch = TYPE_NONE;

		String modelName = printer.model.toLowerCase().trim();

		// foundSprocket needs just the product word anywhere, foundGenGwp80 needs the generic
		// prefix at the start, and foundGwp80 needs the two-word name anywhere.
		boolean foundSprocket = modelName.indexOf("sprocket") >= 0;
		boolean foundGenGwp80 = modelName.startsWith("generic hp sprocket");
		boolean foundGwp80 = modelName.contains("hp sprocket");

		// The product word alone counts only over a connection whose type contains lowercase
		// bluetooth. A null getConnectionType() fails this part.
		if (((printer.getConnectionType() != null && printer.getConnectionType().contains("bluetooth")) && foundSprocket)
				|| foundGenGwp80 || foundGwp80){
			// A name with the generic prefix gets TYPE_PCL, and only TYPE_RASTER adds an entry
			// below.
			if(modelName.toLowerCase().startsWith("generic hp sprocket")){
				currentMatch = TYPE_PCL;
			}else {
				currentMatch = TYPE_RASTER;
			}
		}

		if (currentMatch == TYPE_RASTER) {
			result.add(new PrinterInfo2(driverId, modelName, false, this));
		}

		return result;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		result.add(new PrinterInfo2(driverId, "Internal HP Sprocket driver", false, this));
		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverHpSprocket(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Null for ids not containing driverId.
		if (id.contains(driverId)) {
			return new DriverHpSprocket(id, model, transport, context);
		}

		return null;
	}
}
