/*
 * Picks a TSC driver for printers whose model, title or USB identity starts with "tsc". Known
 * Alpha models get their own label and any other TSC printer gets "TSC Generic", while both
 * factory methods build a DriverTSC.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverTSC;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class TscDriverSupport extends DriverMatcher {
	
	protected static String[] alphaModels = new String[] {
			"Alpha-4L",
			"Alpha-3R",
			"Alpha-4R",
	};
	
	public TscDriverSupport(Context context) {
		super(context, "internal|||tsc_alpha", "Internal TSC driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		// printer.model and printer.title must not be null.
		String model = printer.model.toLowerCase().trim();
		String title = printer.title.toLowerCase().trim();
		// usb combines the manufacturer and model capabilities, preferring the usb_ keys; it stays
		// null when there are no capabilities or neither key is present.
		String usb = null;
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) {
				mfg = printer.capabilities.get("MFG");
			}
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) {
				mdl = printer.capabilities.get("MDL");
			}
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) {
					mfg = "HP";
				}
				usb = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				// The maker is prefixed unless the model already starts with it: MFG "TSC" with
				// MDL "Alpha-4L" gives "tsc alpha-4l", and MDL "TSC Alpha-4L" gives the same text
				// without repeating the maker.
				if (usb != null && (usb.length() <= 0 || !mdl.startsWith(usb))) {
					usb += " "+mdl;
				} else {
					usb = mdl;
				}
			}
		}
		
		if (model.startsWith("tsc") || title.startsWith("tsc") || (usb != null && usb.startsWith("tsc"))) { //this is TSC printer
			boolean supported = false;
			for (String testedModel : alphaModels) {
				String tested = "TSC "+testedModel;
				// Whole-string, case-insensitive comparison, and a null usb never matches; a title
				// "TSC Alpha-4R" matches, but "TSC Alpha-4R USB" falls through to TSC Generic.
				if (tested.equalsIgnoreCase(model) || tested.equalsIgnoreCase(title) || tested.equalsIgnoreCase(usb)) {
					list.add(new PrinterInfo2(driverId, tested, false, this));
					supported = true;
					break;
				}
			}
			if (!supported) {
				list.add(new PrinterInfo2(driverId, "TSC Generic", false, this));
			}
		}
		return list;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		for (int i = 0; i < alphaModels.length; i++) {
			list.add(new PrinterInfo2(driverId, "TSC "+alphaModels[i], false, this));
		}
		// The generic entry is the only one here flagged true.
		list.add(new PrinterInfo2(driverId, "TSC Generic", true, this));
		return list;
	}

	@Override
	public Driver createDriver(PrinterInfo2 info, TransportBase transport) {
		return new DriverTSC(info.getDisplayName(), info.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String model,
			TransportBase transport) {
		
		if (id.contains(driverId)) {
			return new DriverTSC(id, model, transport, context);
		} else {
			return null;
		}
	}

}
