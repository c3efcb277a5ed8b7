/*
 * Offers the CPCL Zebra driver to printers identified as Zebra or as one of the Zicox models in
 * zicoxModels. findMatchingPrinters derives lowercased model, title and manufacturer strings from
 * the Printer and its MFG/MDL capabilities, then tests the Zebra prefix and only after that the
 * Zicox names. Every entry shares driverId, so the label tells them apart, and both create methods
 * return DriverZebra.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ZebraDriverProvider extends DriverMatcher {

	private static final String[] zebraMobileModels = {
			"iMZ220",
			"iMZ320",
			"P4T",
			"QLn220",
			"QLn320",
			"ZQ510",
			"ZQ520",
	};

	protected static String[] zicoxModels = {
			"XT4131A",
			"HDT312A",
			"HDM322A",
			"HDT322"
	};

	public ZebraDriverProvider(Context context) {
		super(context, "internal|||generic_zebra", "Internal generic Zebra", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> found = new ArrayList<>();

		// printer.model and printer.title are dereferenced directly, so both must be non-null.
		String model = printer.model.toLowerCase().trim();
		String title = printer.title.toLowerCase().trim();
		Hashtable<String,String> caps = printer.capabilities;
		String manufacturer = null;
		if (caps != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mode = printer.capabilities.get("usb_MDL");
			if (mode == null) mode = printer.capabilities.get("MDL");
			if (mfg != null) {
				// Both spellings of the HP vendor name become "hp" before being combined with MDL.
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard"))
					mfg = "HP";
				manufacturer = mfg.toLowerCase();
			}
			if (mode != null) {
				mode = mode.toLowerCase();
				// MDL alone is used when MFG is absent or MDL already starts with it; otherwise
				// they are joined, e.g. MFG "Zebra" with MDL "QLn320" gives "zebra qln320".
				if (manufacturer == null || manufacturer.length() > 0 && mode.startsWith(manufacturer)) {
					manufacturer = mode;
				} else {
					manufacturer = manufacturer + " " + mode;
				}
			}
		}
		if (
				(model != null && (model.startsWith("zebra")))
				|| (title != null && title.startsWith("zebra"))
				|| (manufacturer != null && manufacturer.startsWith("zebra"))
		) {
			found.add(new PrinterInfo2(ZebraDriverProvider.this.driverId, "Zebra (CPCL)", false, this));
		} else if (
				(model.startsWith("zicox"))
						|| (title.startsWith("zicox"))
						|| (manufacturer != null && manufacturer.startsWith("zicox"))
		) {
			// Reached only when the Zebra test fails. Each Zicox name found as a substring adds
			// its own entry, so text naming several models yields several results; title "zicox
			// hdt312a" yields "Zicox HDT312A (CPCL)".
			for (String zicox : ZebraDriverProvider.zicoxModels) {
				String zicoxLower = zicox.toLowerCase();
				if (
						(model.contains(zicoxLower))
								|| (title.contains(zicoxLower))
								|| (manufacturer != null && manufacturer.contains(zicoxLower))
				) {
					String zicoxModel = "Zicox " + zicox + " (CPCL)";
					found.add(new PrinterInfo2(ZebraDriverProvider.this.driverId, zicoxModel, false, this));
				}
			}
		}

		return found;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();
		// Catalogue entries pass true as the third argument, unlike the matched entries, and all
		// share driverId.
		found.add(new PrinterInfo2(ZebraDriverProvider.this.driverId, "Zebra Mobile printer (CPCL)", true, this));
		for (String zicox : ZebraDriverProvider.zicoxModels) {
			found.add(new PrinterInfo2(
					ZebraDriverProvider.this.driverId,"Zicox " + zicox + " (CPCL)", true, this)
			);
		}
		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverZebra(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		if (id.contains(driverId)) {
			return new DriverZebra(id, name, transportBase, context);
		}
		return null;
	}
}
