/*
 * Matches Canon PIXMA and PIXUS inkjets to the DriverCanonBJNP driver using a fixed table of model
 * names. listAllPrinters turns the table into a catalogue. findMatchingPrinters first calls
 * selectGenericDriver and then compares the inherited model, series, title and manufacturer
 * strings against a shortened form of each table row. Every entry produced carries the same
 * driverId, so both creation methods build the same driver class.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCanonBJNP;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class CanonIvecDriverProvider extends DriverMatcher {
	
	/**
	 * Display names that are also used for matching: names ending in "series" are cut before their
	 * first '0', so "PIXMA MG5550 Series" tests as "mg555", while names without it, such as "PIXUS
	 * MG8230", are tested whole in lower case.
	 */
	static String[] supportedModels = {
		"PIXMA iP8700 Series",
		"PIXMA iP7200 Series",
		"PIXMA iP2800 Series",
		"PIXMA iP2600 Series",
		"PIXMA iP2500 Series",
		"PIXMA iP1900 Series",
		"PIXMA iP1800 Series",
		"PIXMA iP1700 Series",
		"PIXMA iP1600 Series",
		"PIXMA iP1500 Series",
		"PIXMA iP1300 Series",
		"PIXMA iP1200 series",
		"PIXMA iP1100 series",
		"PIXMA MG8100 Series",
		"PIXMA MG7100 Series",
		"PIXMA MG6400 Series",
		"PIXMA MG6300 Series",
		"PIXMA MG6200 Series",
		"PIXMA MG6100 Series",
		"PIXMA MG5550 Series",
		"PIXMA MG5500 Series",
		"PIXMA MG5400 Series",
		"PIXMA MG5300 Series",
		"PIXMA MG5200 Series",
		"PIXMA MG4200 Series",
		"PIXMA MG4100 Series",
		"PIXMA MG3500 Series",
		"PIXMA MG3200 Series",
		"PIXMA MG3100 Series",
		"PIXMA MG2900 Series",
		"PIXMA MG2500 Series",
		"PIXMA MG2400 Series",
		"PIXMA MG2200 Series",

		"PIXMA MX300 Series",
		"PIXMA MX320 Series",
		"PIXMA MX340 Series",
		"PIXMA MX350 Series",
		"PIXMA MX370 Series",
		"PIXMA MX390 Series",
		"PIXMA MX410 Series",
		"PIXMA MX420 Series",
		"PIXMA MX430 Series",
		"PIXMA MX450 Series",
		"PIXMA MX470 Series",
		"PIXMA MX510 Series",
		"PIXMA MX520 Series",
		"PIXMA MX530 Series",
		"PIXMA MX710 Series",
		"PIXMA MX720 Series",
		"PIXMA MX870 Series",
		"PIXMA MX880 Series",
		"PIXMA MX890 Series",
		"PIXMA MX920 Series",

		"PIXMA MP110",
		"PIXMA MP130",
		"PIXMA MP160",
		"PIXMA MP230 Series",
		"PIXMA MP260 Series",
		"PIXMA MP495",
		"PIXMA MP499",

		"PIXUS MG8230",
		"PIXUS MG8130",
		"PIXUS MG6230",
		"PIXUS MG6130",
		"PIXUS MG5330",
		"PIXUS MG5230",
		"PIXUS MG4130",
		"PIXUS MG3130",

		"PIXUS MX893",
		"PIXUS MX883",
		"PIXUS MX870",
		"PIXUS MX513",
		"PIXUS MX420",
		"PIXUS MX350"
	};

	public CanonIvecDriverProvider(Context context) {
		super(context, "internal|||generic_bjnp_jpeg", "Internal IVEC driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		int i;
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// The generic entry comes first and is the only one with the flag true; each table row
		// follows with "Canon " prefixed and the flag false.
		printerInfoList.add(new PrinterInfo2(driverId, "Generic Canon PIXMA/PIXUS (IVEC)", true, this));
		for (i=0 ; i<supportedModels.length ; i++) {
			printerInfoList.add(new PrinterInfo2(driverId, "Canon " + supportedModels[i], false, this));
		}
		return printerInfoList;
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		int i;
		selectGenericDriver(printer);

		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// A printer must look like a Canon by name or report IVEC in its USB command set before
		// the table is consulted; otherwise the returned list stays empty.
		if (model.startsWith("generic canon pixma") || model.startsWith("canon") || (title != null && title.startsWith("canon")) || (manufacturer != null && manufacturer.startsWith("canon")) || (usbCommandSet.indexOf("IVEC") >= 0)) {

			int type = TYPE_NONE;
			String subModel = null;
			
			// An IVEC command set alone yields the generic "canon ivec" entry flagged true, unless
			// a table match below replaces it.
			if (usbCommandSet.indexOf("IVEC") >= 0) {
				type = TYPE_PCL;
				subModel = "canon ivec";
			}

			// The loop does not stop at the first hit, so the last matching row wins: for model
			// "canon mx320", "mx3" (MX300) and then "mx32" (MX320) match, leaving subModel "mx32".
			for (i=0 ; i<supportedModels.length ; i++) {
				String titleToEvaluate = supportedModels[i];
				if (titleToEvaluate.toLowerCase().endsWith("series")) {
					int c = titleToEvaluate.indexOf("0");
					if (c>0) titleToEvaluate = titleToEvaluate.substring(0, c);
				}
				// Only "PIXMA" is stripped, so PIXUS rows keep their "pixus " prefix when
				// compared.
				titleToEvaluate = titleToEvaluate.replaceAll("PIXMA", "").toLowerCase().trim();
				if ((model != null && model.toLowerCase().indexOf(titleToEvaluate) >= 0) || (series != null && series.toLowerCase().indexOf(titleToEvaluate) >= 0) || (title != null && title.toLowerCase().indexOf(titleToEvaluate) >= 0) || (manufacturer != null && manufacturer.toLowerCase().indexOf(titleToEvaluate) >= 0)) {
					type = TYPE_RASTER;
					subModel = titleToEvaluate;
				}
			}

			if (type == TYPE_RASTER || type == TYPE_PCL) {
				// The flag is true only for the IVEC fallback; table matches pass false.
				printerInfoList.add(new PrinterInfo2(driverId, subModel, (type == TYPE_PCL), this));
			}
		}
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverCanonBJNP(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		if (modelName.contains(driverId)) {
			return new DriverCanonBJNP(modelName, title, transport, context);
		}
		return null;
	}

}
