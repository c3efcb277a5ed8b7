/*
 * Decides whether a discovered printer is a Brother inkjet for the HBP driver and, if so, which
 * internal model family it belongs to. findMatchingPrinters calls selectGenericDriver(printer),
 * reads the inherited fields model, title, manufacturer, series, pdl and usbCommandSet, classifies
 * the printer as raster or PCL and returns at most one PrinterInfo2. listAllPrinters builds a
 * catalogue from the four static model tables, and both create methods return a DriverBrotherHbp.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBrotherHbp;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class BrotherHbpDriverProvider extends DriverMatcher {

	/**
	 * Models listed without a family suffix; in the code here only listAllPrinters reads this
	 * table.
	 */
	static String[] brotherHbpModels = {
			"DCP-365CN",
			"DCP-373CW",
			"DCP-375CW",
			"DCP-377CW",
			"DCP-390CN",
			"DCP-391CN",
			"DCP-395CN",
			"DCP-535CN",
			"DCP-585CW",
			"DCP-593CW",
			"DCP-595CN",
			"DCP-595CW",
			"DCP-597CW",
			"DCP-J140W",
			"DCP-J152W",
			"DCP-J315W",
			"DCP-J515N",
			"DCP-J515W",
			"DCP-J715N",
			"DCP-J715W",
			"MFC-253CW",
			"MFC-255CW",
			"MFC-257CW",
			"MFC-295CN",
			"MFC-490CN",
			"MFC-490CW",
			"MFC-495CN",
			"MFC-495CW",
			"MFC-695CDN",
			"MFC-790CW",
			"MFC-795CW",
			"MFC-930CDN",
			"MFC-935CDN",
			"MFC-990CW",
			"MFC-J245",
			"MFC-J265W",
			"MFC-J270W",
			"MFC-J280W",
			"MFC-J285DW",
			"MFC-J410W",
			"MFC-J415W",
			"MFC-J425W",
			"MFC-J430W",
			"MFC-J435W",
			"MFC-J450DW",
			"MFC-J470DW",
			"MFC-J475DW",
			"MFC-J615N",
			"MFC-J615W",
			"MFC-J625DW",
			"MFC-J630W",
			"MFC-J650DW",
			"MFC-J825DW",
			"MFC-J835DW",
			"MFC-J850DN",
			"MFC-J870DW",
			"MFC-J875DW",
			"MFC-J950DN",
			"DCP-6690CW",
			"MFC-5490CN",
			"MFC-5890CN",
			"MFC-5895CW",
			"MFC-6490CN",
			"MFC-6490CW",
			"MFC-6890CN",
			"MFC-6890CDW",
			"MFC-J4310DW",
			"MFC-J4410DW",
			"MFC-J4510DW",
			"MFC-J4610DW",
			"MFC-J4710DW",
			"MFC-J5910DW",
			"MFC-J6510DW",
			"MFC-J6520DW",
			"MFC-J6710DW",
			"MFC-J6720DW",
			"MFC-J6910DW",
			"MFC-J6920DW",
	};

	/**
	 * Models tagged BH9; findMatchingPrinters compares "Brother " plus each entry, ignoring case,
	 * against model, series, title and manufacturer.
	 */
	static String[] brotherBh9Models = {
			"DCP-365CN",
			"DCP-373CW",
			"DCP-375CW",
			"DCP-377CW",
			"DCP-390CN",
			"DCP-391CN",
			"DCP-395CN",
			"DCP-535CN",
			"DCP-585CW",
			"DCP-593CW",
			"DCP-595CN",
			"DCP-595CW",
			"DCP-597CW",
			"DCP-J140W",
			"DCP-J315W",
			"DCP-J515N",
			"DCP-J515W",
			"DCP-J715N",
			"DCP-J715W",
			"MFC-253CW",
			"MFC-255CW",
			"MFC-257CW",
			"MFC-295CN",
			"MFC-490CN",
			"MFC-490CW",
			"MFC-495CN",
			"MFC-495CW",
			"MFC-695CDN",
			"MFC-790CW",
			"MFC-795CW",
			"MFC-930CDN",
			"MFC-935CDN",
			"MFC-990CW",
			"MFC-J265W",
			"MFC-J270W",
			"MFC-J410W",
			"MFC-J415W",
			"MFC-J615N",
			"MFC-J615W",
			"MFC-J630W",
			"MFC-J850DN",
			"MFC-J885DW",
			"MFC-J950DN",
			"MFC-5490CN",
			"DCP-6690CW",
			"MFC-5890CN",
			"MFC-5895CW",
			"MFC-6490CN",
			"MFC-6490CW",
			"MFC-6890CN",
			"MFC-6890CDW",
			"DCP-135C",
			"DCP-195C",
			"DCP-J100",
			"DCP-J105",
			"DCP-J125",
			"DCP-J132W",
			"DCP-J152W",
			"DCP-J172W",
			"DCP-J552DW",
			"DCP-J752DW",
			"DCP-T300",
			"DCP-T500W",
			"DCP-T700W",
			"MFC-T800W",
			"MFC-290C",
			"MFC-870CDN",
			"MFC-J200",
			"MFC-J220",
			"MFC-J285DW",
			"MFC-J450DW",
			"MFC-J470DW",
			"MFC-J475DW",
			"MFC-J650DW",
			"MFC-J680DW",
			"MFC-J745DW",
			"MFC-J870DW",
			"MFC-J875DW",
	};

	/**
	 * Models tagged BH11, matched the same way after the BH9 table.
	 */
	static String[] brotherBh11Models = {
			"DCP-J525N",
			"DCP-J525W",
			"DCP-J725N",
			"DCP-J725DW",
			"DCP-J925N",
			"DCP-J925DW",
			"MFC-J275W",
			"MFC-J280W",
			"MFC-J425W",
			"MFC-J430W",
			"MFC-J432W",
			"MFC-J435W",
			"MFC-J540N",
			"MFC-J625DW",
			"MFC-J635DW",
			"MFC-J705D",
			"MFC-J740N",
			"MFC-J810DN",
			"MFC-J825N",
			"MFC-J825DW",
			"MFC-J835DW",
			"MFC-J840N",
			"MFC-J860DN",
			"MFC-J940N",
			"MFC-J955DN",
			"MFC-J960DN",
			"MFC-J5910DW",
			"MFC-J5910CDW",
			"MFC-J6310W",
			"MFC-J6510DW",
			"MFC-J6710DW",
			"MFC-J6710CDW",
			"MFC-J6910DW",
			"MFC-J6910CDW"
	};

	/**
	 * Models tagged BHS13, checked last, so a name found here replaces a match from an earlier
	 * table.
	 */
	static String[] brotherBhs13Models = {
			"DCP-J4110DW",
			"DCP-J4120DW",
			"DCP-J4120N",
			"DCP-J4210N",
			"DCP-J4215N",
			"DCP-J4220N",
			"DCP-J4225N",
			"MFC-J2310",
			"MFC-J2320",
			"MFC-J2510",
			"MFC-J2720",
			"MFC-J3520",
			"MFC-J3720",
			"MFC-J4305DW",
			"MFC-J4310DW",
			"MFC-J4315DW",
			"MFC-J4320DW",
			"MFC-J4405DW",
			"MFC-J4410DW",
			"MFC-J4415DW",
			"MFC-J4420DW",
			"MFC-J4505DW",
			"MFC-J4510DW",
			"MFC-J4515DW",
			"MFC-J4510N",
			"MFC-J4605DW",
			"MFC-J4610DW",
			"MFC-J4615DW",
			"MFC-J4620DW",
			"MFC-J4625DW",
			"MFC-J4710DW",
			"MFC-J4720N",
			"MFC-J4725N",
			"MFC-J4810DN",
			"MFC-J4910CDW",
			"MFC-J5320DW",
			"MFC-J5520DW",
			"MFC-J5620DW",
			"MFC-J5620CDW",
			"MFC-J5625DW",
			"MFC-J5720DW",
			"MFC-J5720CDW",
			"MFC-J5820DN",
			"MFC-J5920DW",
			"MFC-J6520DW",
			"MFC-J6720DW",
			"MFC-J6920DW",
			"MFC-J6925DW"
	};

	public BrotherHbpDriverProvider(Context context) {
		super(context, "internal|||generic_hbp_jpeg", "Internal HBP driver", "", "");
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		// The tests below read inherited fields such as model, title and pdl after this call, so
		// it stays first.
		selectGenericDriver(printer);

		List<PrinterInfo2> found = new ArrayList<>();

		// Only printers with a generic Brother inkjet model, a "brother" prefix on model, title or
		// manufacturer, an HBP pdl or an HBP USB command set go further; anything else returns an
		// empty list. model, pdl and usbCommandSet are used without null checks.
		if (
				(model.startsWith("generic brother inkjet"))
				|| (model.startsWith("brother") || (title != null && title.startsWith("brother")) || (manufacturer != null && manufacturer.startsWith("brother")))
				|| (pdl.indexOf("application/vnd.brother-hbp") >= 0)
				|| (usbCommandSet.indexOf("HBP") >= 0)
		) {
			int printerType = TYPE_NONE;
			String matchedModel = null;
			String internalModel = null;

			// A model number after the dash with fewer than four digits marks an HBP printer
			boolean isBh9Series = false;
			// Each non-null token is scanned from just after its first dash: non-digits are
			// skipped, then the digit run is measured. Example: "brother mfc-j430w" skips "j" and
			// finds "430", and 3 < 4 sets the flag, while "brother mfc-j4410dw" finds four digits
			// and does not. A token with no dash is skipped because indexOf gives -1 and k becomes
			// 0, and a dash followed by no digits gives length 0, which also sets the flag.
			String[] tokens = {model, title, manufacturer, series};
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i] != null) {
					int k = tokens[i].indexOf("-") + 1;
					if (k != 0) {
						while ((k < tokens[i].length()) && ((tokens[i].charAt(k) < '0') || (tokens[i].charAt(k) > '9'))) k++;
						int l = k;
						while ((l < tokens[i].length()) && (tokens[i].charAt(l) >= '0') && (tokens[i].charAt(l) <= '9')) l++;
						if (l - k < 4) {
							isBh9Series = true;
						}
						while (l < tokens[i].length()) {
							tokens[i].charAt(l);
							l++;
						}
					}
				}
			}

			// A generic model takes its family from the trailing tag, and is BH9 when it ends in
			// neither "(bhs13)" nor "(bh11)".
			if (model.startsWith("generic brother inkjet")) {
				printerType = TYPE_RASTER;
				if (model.endsWith("(bhs13)")) {
					internalModel = "BHS13";
				} else if (model.endsWith("(bh11)")) {
					internalModel = "BH11";
				} else {
					internalModel = "BH9";
				}
			} else {
				// Otherwise PCL is chosen by an HBP pdl, an HBP command set or the short-number
				// flag; a table match below can still turn the type into raster.
				if ((pdl.indexOf("application/vnd.brother-hbp") >= 0) || (usbCommandSet.indexOf("HBP")>=0) || isBh9Series) {
					printerType = TYPE_PCL;
				}
			}

			// Each table loop stops at its first hit, but the later loops still run, so a hit
			// there overwrites printerType, internalModel and matchedModel.
			for (int i = 0; i < brotherBh9Models.length; i++) {
				String name = "Brother " + brotherBh9Models[i];
				if (
						name.equalsIgnoreCase(model)
						|| name.equalsIgnoreCase(series)
						|| name.equalsIgnoreCase(title)
						|| name.equalsIgnoreCase(manufacturer)
				) {
					printerType = TYPE_RASTER;
					internalModel = "BH9";
					matchedModel = name;
					break;
				}
			}
			for (int i = 0; i < brotherBh11Models.length; i++) {
				String name = "Brother " + brotherBh11Models[i];
				if (
						name.equalsIgnoreCase(model)
						|| name.equalsIgnoreCase(series)
						|| name.equalsIgnoreCase(title)
						|| name.equalsIgnoreCase(manufacturer)
				) {
					printerType = TYPE_RASTER;
					internalModel = "BH11";
					matchedModel = name;
					break;
				}
			}
			for (int i = 0; i < brotherBhs13Models.length; i++) {
				String name = "Brother " + brotherBhs13Models[i];
				if (
						name.equalsIgnoreCase(model)
						|| name.equalsIgnoreCase(series)
						|| name.equalsIgnoreCase(title)
						|| name.equalsIgnoreCase(manufacturer)
				) {
					printerType = TYPE_RASTER;
					internalModel = "BHS13";
					matchedModel = name;
					break;
				}
			}

			// The id joins driverId, the matched name and the family tag: model "brother
			// mfc-j430w" gives "internal|||generic_hbp_jpegBrother MFC-J430WBH11" labelled
			// "Brother MFC-J430W". "generic brother inkjet (bh11)" gives driverId plus "BH11", and
			// an unmatched PCL printer gets plain driverId with label "generic brother inkjet".
			// The third argument is true only for PCL.
			if (
					(printerType == TYPE_RASTER)
					|| (printerType == TYPE_PCL)
					|| (printerType == TYPE_POSTSCRIPT)
			)
				found.add(new PrinterInfo2(BrotherHbpDriverProvider.this.driverId + (matchedModel != null ? matchedModel : "") + (internalModel != null ? internalModel : ""), matchedModel != null ? matchedModel : "generic brother inkjet", (printerType == TYPE_PCL), this));
		}

		return found;
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		List<PrinterInfo2> found = new ArrayList<>();
		// Only this generic entry passes true as the third argument; the table entries use
		// "brother_" ids, and a model in several tables, such as DCP-365CN, appears once per table
		// with a different suffix.
		found.add(new PrinterInfo2(BrotherHbpDriverProvider.this.driverId, "generic brother inkjet", true, this));
		for ( int j=0; j<brotherHbpModels.length; j++ ) {
			found.add(new PrinterInfo2("brother_" + brotherHbpModels[j], "Brother " + brotherHbpModels[j], false, this));
		}
		for ( int j=0; j<brotherBh9Models.length; j++ ) {
			found.add(new PrinterInfo2("brother_" + brotherBh9Models[j] + "BH9","Brother " + brotherBh9Models[j], false, this));
		}
		for ( int j=0; j<brotherBh11Models.length; j++ ) {
			found.add(new PrinterInfo2("brother_" + brotherBh11Models[j] + "BH11","Brother " + brotherBh11Models[j], false, this));
		}
		for ( int j=0; j<brotherBhs13Models.length; j++ ) {
			found.add(new PrinterInfo2("brother_" + brotherBhs13Models[j] + "BHS13", "Brother " + brotherBhs13Models[j], false, this));
		}
		return found;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		return new DriverBrotherHbp(printer.getDisplayName(), printer.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String id, String name, TransportBase transportBase) {
		// Ids built in findMatchingPrinters have the model and family appended after driverId, so
		// they still contain it and pass; other ids give null.
		if (id.contains(driverId)) {
			return new DriverBrotherHbp(id, name, transportBase, context);
		}
		return null;
	}
}
