/*
 * Decides which generic printer driver fits a discovered printer, as the shared base for backends
 * that list printers, match them and build Driver objects over a TransportBase.
 * selectGenericDriver does the work: it calls reset, copies the printer's model, title and
 * capability strings into lowercase fields, then runs a fixed sequence of rule blocks. Each block
 * overwrites genericDriver and often rasterMode when it matches, so the last matching block
 * decides. The results are left in protected fields, so a matcher's state reflects only its most
 * recent call.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.List;

public abstract class DriverMatcher {
	
	/**
	 * Numeric type codes 0 to 3, one per page-description kind named by each constant.
	 */
	protected static int TYPE_NONE = 0;
	protected static int TYPE_PCL = 1;
	protected static int TYPE_POSTSCRIPT = 2; 
	protected static int TYPE_RASTER = 3;
	
	/**
	 * Model names tested only inside the brand block near the end of selectGenericDriver; each is
	 * lowercased and must appear after the first character of a name (indexOf > 0) to select the
	 * monochrome PCL driver with raster mode.
	 */
	protected static String pcl5eModels[] = {
		"TASKalfa 180", "TASKalfa 255", "TASKalfa 300i", "TASKalfa 305", "TASKalfa 420i", "TASKalfa 520i", "TASKalfa 3010i", "TASKalfa 3500i", "TASKalfa 4500i", "TASKalfa 5500i",
		"TASKalfa 6500i", "FS-820", "FS-1028MFP", "FS-1030D", "FS-1100", "FS-1118MFP", "FS-1120D", "FS-1128MFP",
		"FS-1300D", "FS-1320D", "FS-1370DN", "FS-2000D", "FS-3040MFP", "FS-3900DN", "FS-4020DN", "FS-6025MFP",
		"FS-6525MFP", "CS 255", "CS 4500i", "CS 6500i", "KM-1635", "KM-2550", "KM-2560", "KM-2810",
		"KM-2820", "KM-3530", "KM-5050"
	};

	/**
	 * Matched the same way as pcl5eModels but selects the colour PCL driver; this list is scanned
	 * second, so an entry present in both lists ends with the colour driver.
	 */
	protected static String pcl5cModels[] = {
		"TASKalfa 250ci", "TASKalfa 300ci", "TASKalfa 400ci", "TASKalfa 3050ci", "TASKalfa 3550ci", "TASKalfa 3551ci", "TASKalfa 4550ci", "TASKalfa 7550ci",
		"FS-1030MFP", "FS-1035MFP", "FS-1130MFP", "FS-1135MFP", "FS-1370DN", "FS-3140MFP", "FS-3640MFP",
		"FS-4200DN", "FS-C1020MFP", "FS-C2026MFP", "FS-C2126MFP", "FS-C2526MFP", "FS-C2626MFP", "FS-C5015N", "FS-C5100DN",
		"FS-C5150DN", "FS-C5250DN", "FS-C5300DN", "FS-C5350DN", "FS-C5400DN", "FS-C8020MFP", "FS-C8025MFP", "FS-C8525MFP",
		"CS 3050ci", "CS 3550ci", "CS 5550ci"
	};
	
	protected Context context;
	protected String driverId;
	protected String manufacturerName;
	protected String version;
	protected String resourcePath;
	/**
	 * Working state for selectGenericDriver, cleared by reset at the start of every call; these
	 * hold lowercased name forms tested against prefixes and substrings.
	 */
	protected String model = null;
	protected String series = null;
	protected String manufacturer = null;
	protected String title = null;
	/**
	 * Result of selectGenericDriver: a lowercased driver name, or null when no rule matched or the
	 * digit rule withdrew the choice.
	 */
	protected String genericDriver = null;
	/**
	 * Second result of selectGenericDriver; false unless a matching rule sets it, and one rule
	 * sets it back to false.
	 */
	protected boolean rasterMode = false;
	/**
	 * Capability strings default to empty rather than null so the indexOf tests need no null
	 * checks.
	 */
	protected String pdl = "";
	protected String usbCommandSet = "";
	
	/**
	 * Stores the identity values returned by the getters; selectGenericDriver reads none of them.
	 */
	public DriverMatcher(Context context, String driverId, String manufacturerName, String version, String resourcePath) {
		this.context = context;
		this.driverId = driverId;
		this.manufacturerName = manufacturerName;
		this.version = version;
		this.resourcePath = resourcePath;
	}
	
	/**
	 * Subclasses supply listing, matching and Driver construction; createDriverFromModel builds
	 * from an id and model string instead of a PrinterInfo2.
	 */
	public abstract List<PrinterInfo2> listAllPrinters();
	
	public abstract List<PrinterInfo2> findMatchingPrinters(Printer printer);
	
	public abstract Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport);
	
	public abstract Driver createDriverFromModel(String id, String model, TransportBase transport);
	
	public String getDriverId() {
		return driverId;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getManufacturerName() {
		return manufacturerName;
	}
	
	public String getResourcePath() {
		return resourcePath;
	}
	
    /**
     * Fills the working fields from a Printer and picks genericDriver and rasterMode. Names are
     * lowercased and trimmed so every test compares against lowercase literals; the capability
     * keys read are pdl, usb_CMD, usb_MFG, MFG, usb_MDL, MDL and Color.
     */
    protected void selectGenericDriver(Printer printer) {
	    // Clears the previous call's result first; rule blocks only write on a match and the PCL
	    // rule reads genericDriver, so stale values would change the outcome.
	    reset();
	    model = printer.model != null ? printer.model.toLowerCase().trim() : null;
	    String _pdl = printer.capabilities != null ? printer.capabilities.get("pdl") : null;
	    String _usb_CMD = printer.capabilities != null ? printer.capabilities.get("usb_CMD") : null;
	    pdl = (_pdl != null) ? _pdl : "";
	    usbCommandSet = (_usb_CMD != null) ? _usb_CMD : "";

	    // Title, series and manufacturer are filled only when a capability map exists; without one
	    // they stay null and each later test on them checks for null first.
	    if (printer.capabilities != null) {
	    	title = printer.title.toLowerCase().trim();
	    	
	    	// Series is the model text before " series" or, failing that, " printer"; e.g. "abc 20
	    	// series" gives index 6 and series "abc 20". An index of 0 is rejected, so an empty
	    	// series is never stored.
	    	int index = model.indexOf(" series");
	    	if (index < 0) {
	    		index = model.indexOf(" printer");
	    	}
	    	if (index > 0) {
	    		series = model.substring(0, index).trim();
	    	}
	    	
	    	// USB device-id keys take precedence over the plain MFG and MDL keys.
	    	String MFG = printer.capabilities.get("usb_MFG");
	    	if (MFG == null) {
	    		MFG = printer.capabilities.get("MFG");
	    	}
	    	String MDL = printer.capabilities.get("usb_MDL");
	    	if (MDL == null) {
	    		MDL = printer.capabilities.get("MDL");
	    	}
	    	
	    	if (MFG != null) {
	    		// Two spellings of one vendor's long name are shortened to a two-letter form
	    		// before lowercasing, so the prefix tests below can match it.
	    		manufacturer = (MFG.equalsIgnoreCase("Hewlett-Packard") || MFG.equalsIgnoreCase("Hewlett Packard")) ? "HP" : MFG;
	    		manufacturer = manufacturer.toLowerCase();
	    	}
	    	
	    	if (MDL != null) {
	    		MDL = MDL.toLowerCase();
	    		
	    		// manufacturer becomes the combined lowercase make and model: the model is
	    		// appended unless it already starts with the make, in which case the model alone
	    		// is kept. E.g. make "acme" with MDL "Laser 10" gives "acme laser 10", while MDL
	    		// "acme laser 10" stays as is; with no make, MDL alone is used.
	    		if (manufacturer != null && manufacturer.length() > 0 && !MDL.startsWith(manufacturer)) {
	    			manufacturer += (" " + MDL);
	    		} else {
	    			manufacturer = MDL;
	    		}
	    	}
	    }

	    // These three tests uppercase the command set, so their keywords match in any case; the
	    // pdl test and the later PCL tests are case-sensitive. A command set naming several
	    // keywords keeps the choice of the last test that matches.
	    if (pdl.indexOf("application/postscript") >= 0 || usbCommandSet.toUpperCase().indexOf("POSTSCRIPT") >= 0) {
	        genericDriver = "Generic PostScript Level 2".toLowerCase();
	    }
	    if (usbCommandSet.toUpperCase().indexOf("ESCPR") >= 0) {
	        genericDriver = "Generic Epson ESC/P-R".toLowerCase();
	        // Only the ESCPR choice turns on raster mode; the PostScript and CAPT choices leave it
	        // off.
	        rasterMode = true;
	    }
	    if (usbCommandSet.toUpperCase().indexOf("CAPT") >= 0) {
	        genericDriver = "Generic Canon LBP".toLowerCase();
	    }
	    // PCL-capable printers and known PCL brands fall back to the generic PCL driver
	    if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || ((usbCommandSet.indexOf("PCL") >= 0) && (usbCommandSet.indexOf("PCLm") < 0))
	            || (model.indexOf("pcl") >= 0) || ((title != null) && (title.indexOf("pcl") >= 0))
	            || ((manufacturer != null) && (manufacturer.indexOf("pcl") >= 0)) || 
	        (((model.startsWith("hp")) || ((title != null) && (title.startsWith("hp"))) || ((manufacturer != null) && (manufacturer.startsWith("hp")))) 
	                || (((model.startsWith("canon mf")) || ((title != null) && (title.startsWith("canon mf"))) || ((manufacturer != null) && (manufacturer.startsWith("canon mf")))))
	                || (((model.startsWith("lexmark")) || ((title != null) && (title.startsWith("lexmark"))) || ((manufacturer != null) && (manufacturer.startsWith("lexmark")))))
	                || (((model.startsWith("xerox")) || ((title != null) && (title.startsWith("xerox"))) || ((manufacturer != null) && (manufacturer.startsWith("xerox")))))
	                || (((model.startsWith("brother")) || ((title != null) && (title.startsWith("brother"))) || ((manufacturer != null) && (manufacturer.startsWith("brother"))))) &&
	                !(model.startsWith("brother ql")) && !((title != null) && (title.startsWith("brother ql"))) && !((manufacturer != null) && (manufacturer.startsWith("brother ql")))
	                || ((((model.startsWith("dell")) || ((title != null) && (title.startsWith("dell"))) || ((manufacturer != null) && (manufacturer.startsWith("dell")))))
	                || ((model.startsWith("samsung")) || ((title != null) && (title.startsWith("samsung"))) || ((manufacturer != null) && (manufacturer.startsWith("samsung"))))) &&
	                ((_pdl != null) || (_usb_CMD != null))) && 
	        ((pdl.indexOf("application/vnd.lxk") < 0) && (pdl.indexOf("application/vnd.zeno-zjs") < 0) && 
	        (pdl.indexOf("application/vnd.hp-PCL3GUI") < 0) && (pdl.indexOf("application/x-QPDL") < 0) && 
	        (pdl.indexOf("application/GDI") < 0) && (pdl.indexOf("application/PCLm") < 0) && 
	        (usbCommandSet.indexOf("XL2HB") < 0) && (usbCommandSet.indexOf("SPL") < 0) && (usbCommandSet.indexOf("GDI") < 0) && (usbCommandSet.indexOf("PCLm") < 0) && (genericDriver == null) ||
	                (model.startsWith("samsung")))) {

	        // Reached on direct PCL hints in pdl, the command set or any lowercased name, or on
	        // the listed brand prefixes combined with exclusion tests grouped by Java precedence,
	        // where && binds tighter than ||. The command-set hint also requires no "PCLm",
	        // because indexOf("PCL") alone would match that token.
	        genericDriver = "Generic PCL 5e/PCL XL Printer".toLowerCase();
	        // Raster mode comes only from a PCL mention in pdl or the command set, not from a name
	        // match alone.
	        if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (usbCommandSet.indexOf("PCL") >= 0)) {
	            rasterMode = true;
	        }
	        
	        // indexOf("color") > 0 requires the word to follow the first character; a "T" value
	        // for the Color capability also selects the colour driver.
	        if (model.indexOf("color") > 0 || (title != null) && (title.indexOf("color") > 0) || ((manufacturer != null) && (manufacturer.indexOf("color") > 0))
	        		|| (printer.capabilities != null && "T".equals(printer.capabilities.get("Color")))) {
	            genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
	        }

	        // Lexmark C models use the colour PCL driver
	        if ((model.startsWith("lexmark c")) || ((series != null) && (series.startsWith("lexmark c"))) ||
	                (((title != null) && (title.startsWith("lexmark c")))) || ((manufacturer != null) && (manufacturer.startsWith("lexmark c")))) {
	            genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
	        }
	        
	        if ((model.startsWith("samsung c")) || ((series != null) && (series.startsWith("samsung c"))) ||
	                (((title != null) && (title.startsWith("samsung c")))) || ((manufacturer != null) && (manufacturer.startsWith("samsung c")))) {
	            genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
	        }
	        
	        // Brother: decide mono or colour from the model number after the "-"
	        if ((model.startsWith("brother")) || ((series != null) && (series.startsWith("brother"))) ||
	                ((title != null) && (title.startsWith("brother"))) || ((manufacturer != null) && (manufacturer.startsWith("brother")))) {
	        	
	        	boolean mono = false; // a model number with fewer than 4 digits was found
	        	boolean colour = false; // a 'c' follows a model number
	        	String nameStrings[] = { model, title, manufacturer, series };
	        	
	        	// mono and colour accumulate over all four name strings, so a hit in any one
	        	// counts. E.g. after "-", "9130cw" reads digits "9130" (4, not mono), then finds
	        	// 'c' in "cw" and sets colour; "l25" skips 'l', reads "25" (2 digits) and sets
	        	// mono.
	        	for (int n = 0; n < nameStrings.length; n++) {
	        		if (nameStrings[n] == null) continue;
	        		// indexOf returns -1 when there is no "-", so adding 1 turns that case into 0.
	        		int index = nameStrings[n].indexOf("-") + 1;
	        		if (index == 0) continue; // no "-" char so string does not follow standard format
	        	
	        		// get past letters
		        	while (index < nameStrings[n].length() && (nameStrings[n].charAt(index) < '0' || nameStrings[n].charAt(index) > '9')) {
		        		index++;
		        	}
		        	
					// read through any numbers
					int startIndex = index;
					while (index < nameStrings[n].length() && (nameStrings[n].charAt(index) >= '0' && nameStrings[n].charAt(index) <= '9')) {
						index++;
					}
					// count the number of digits
					if ((index - startIndex) < 4) {
						// A count of zero, when no digit follows the letters, also sets mono.
						mono = true; // less than 4 digits counts as mono
					}
					
					// check for colour
					while (index < nameStrings[n].length()) {
						// The colour scan covers every character after the digits, not just the
						// next one.
						if (nameStrings[n].charAt(index) == 'c') {
							colour = true;
						}
						index++;
					}
	        	}
	        	
	        	// Mono wins over colour unless raster mode was already set by a PCL hint; a mono
	        	// name with raster mode and a 'c' still gets the colour driver, with raster mode
	        	// turned off.
	        	if (mono && !rasterMode) {
					genericDriver = null; // no generic driver for mono models
				} else if (colour) {
					// colours
					genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
					rasterMode = false;
				}
	        }
	    }

	    // The blocks from here on run whether or not the PCL rule matched and overwrite whatever
	    // it chose. This block and the next pair a prefix with a longer colour variant, so a name
	    // matching both ends with the later block's colour driver.
	    if (((model.startsWith("canon ir")) || ((series != null) && (series.startsWith("canon ir")))
	            || ((title != null) && (title.startsWith("canon ir"))) || ((manufacturer != null) && (manufacturer.startsWith("canon ir"))))
	            || ((model.startsWith("canon ir-adv"))
	                    || ((series != null) && (series.startsWith("canon ir-adv")))
	                    || ((title != null) && (title.startsWith("canon ir-adv")))
	                    || ((manufacturer != null) && (manufacturer.startsWith("canon ir-adv"))))) {
	        genericDriver = "Generic PCL 5e/PCL XL Printer".toLowerCase();
	    }

	    if (((model.startsWith("canon ir c")) || ((series != null) && (series.startsWith("canon ir c")))
	            || ((title != null) && (title.startsWith("canon ir c"))) || ((manufacturer != null) && (manufacturer.startsWith("canon ir c"))))
	            || ((model.startsWith("canon ir-adv c"))
	                    || ((series != null) && (series.startsWith("canon ir-adv c")))
	                    || ((title != null) && (title.startsWith("canon ir-adv c")))
	                    || ((manufacturer != null) && (manufacturer.startsWith("canon ir-adv c"))))) {
	        genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
	    }

	    // The first prefix group selects monochrome PCL and the following block its colour
	    // variants; raster mode again follows only a PCL mention in pdl or the command set.
	    if (((model.startsWith("ricoh aficio mp")) || ((series != null) && (series.startsWith("ricoh aficio mp")))
	            || ((title != null) && (title.startsWith("ricoh aficio mp"))) 
	            || ((manufacturer != null) && (manufacturer.startsWith("ricoh aficio mp"))))
	            || ((model.startsWith("ricoh aficio sp"))
	                    || ((series != null) && (series.startsWith("ricoh aficio sp")))
	                    || ((title != null) && (title.startsWith("ricoh aficio sp")))
	                    || ((manufacturer != null) && (manufacturer.startsWith("ricoh aficio sp"))))) {
	        genericDriver = "Generic PCL 5e/PCL XL Printer".toLowerCase();
	        if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (usbCommandSet.indexOf("PCL") >= 0)) {
	            rasterMode = true;
	        }
	    }

	    if (((model.startsWith("ricoh aficio mp c")) || ((series != null) && (series.startsWith("ricoh aficio mp c")))
	            || ((title != null) && (title.startsWith("ricoh aficio mp c")))
	            || ((manufacturer != null) && (manufacturer.startsWith("ricoh aficio mp c"))))
	            || ((model.startsWith("ricoh aficio sp c"))
	                    || ((series != null) && (series.startsWith("ricoh aficio sp c")))
	                    || ((title != null) && (title.startsWith("ricoh aficio sp c")))
	                    || ((manufacturer != null) && (manufacturer.startsWith("ricoh aficio sp c"))))) {
	        genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
	        if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (usbCommandSet.indexOf("PCL") >= 0)) {
	            rasterMode = true;
	        }
	    }

	    // From here the tests are plain substring checks: one name string must contain both the
	    // brand word and the model code, in any position.
	    if (((model != null) && (model.indexOf("canon") >= 0) && (model.indexOf("ip90") >= 0)) ||
	        ((series != null) && (series.indexOf("canon") >= 0) && (series.indexOf("ip90") >= 0)) ||
	        ((title != null) && (title.indexOf("canon") >= 0) && (title.indexOf("ip90") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("canon") >= 0) && (manufacturer.indexOf("ip90") >= 0))) {
	            genericDriver = "Canon PIXMA MP140".toLowerCase();
	            rasterMode = true;
	    }

	    if (((model != null) && (model.indexOf("canon") >= 0) && (model.indexOf("ip100") >= 0)) ||
	        ((series != null) && (series.indexOf("canon") >= 0) && (series.indexOf("ip100") >= 0)) ||
	        ((title != null) && (title.indexOf("canon") >= 0) && (title.indexOf("ip100") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("canon") >= 0) && (manufacturer.indexOf("ip100") >= 0))) {
	            genericDriver = "Canon PIXMA iP5000".toLowerCase();
	            rasterMode = true;
	    }

	    if (((model != null) && (model.indexOf("canon") >= 0) && (model.indexOf("ip110") >= 0)) ||
	        ((series != null) && (series.indexOf("canon") >= 0) && (series.indexOf("ip110") >= 0)) ||
	        ((title != null) && (title.indexOf("canon") >= 0) && (title.indexOf("ip110") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("canon") >= 0) && (manufacturer.indexOf("ip110") >= 0))) {
	            genericDriver = "Canon PIXMA iP5000".toLowerCase();
	            rasterMode = true;
	    }

	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l350") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l350") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l350") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l350") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l210") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l210") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l210") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l210") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l110") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l110") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l110") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l110") >= 0)))
	    {
	            genericDriver = "Epson Stylus CX5400".toLowerCase();
	            rasterMode = true;
	    }

	    // Substring matching lets a code match inside a longer one: a name containing "l1300" also
	    // contains "l130", so it first gets this block's driver and is then overwritten by the
	    // later l1300 block. This block leaves rasterMode as earlier rules set it.
	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l100") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l100") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l100") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l100") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l120") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l120") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l120") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l120") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l130") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l130") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l130") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l130") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l200") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l200") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l200") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l200") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l220") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l220") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l220") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l220") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l300") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l300") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l300") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l300") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l310") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l310") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l310") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l310") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l360") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l360") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l360") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l360") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l365") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l365") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l365") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l365") >= 0)))
	    {
	            genericDriver = "Epson Stylus CX5400".toLowerCase();
	    }

	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l800") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l800") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l800") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l800") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l830") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l830") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l830") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l830") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l850") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l850") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l850") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l850") >= 0)))
	    {
	            genericDriver = "Epson Artisan 50".toLowerCase();
	            rasterMode = true;
	    }

	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l1300") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l1300") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l1300") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l1300") >= 0)))
	    {
	            genericDriver = "Epson WorkForce 1100".toLowerCase();
	            rasterMode = true;
	    }

	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l1800") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l1800") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l1800") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l1800") >= 0)))
	    {
	            genericDriver = "Epson Stylus Photo 1400".toLowerCase();
	            rasterMode = true;
	    }

	    // Overrides the earlier model blocks for the codes it lists and selects the same driver as
	    // the ESCPR command-set test.
	    if (((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l355") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l355") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l355") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l355") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l550") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l550") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l550") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l550") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l555") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l555") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l555") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l555") >= 0)) ||
	        ((model != null) && (model.indexOf("epson") >= 0) && (model.indexOf("l565") >= 0)) ||
	        ((series != null) && (series.indexOf("epson") >= 0) && (series.indexOf("l565") >= 0)) ||
	        ((title != null) && (title.indexOf("epson") >= 0) && (title.indexOf("l565") >= 0)) ||
	        ((manufacturer != null) && (manufacturer.indexOf("epson") >= 0) && (manufacturer.indexOf("l565") >= 0)))
	    {
	            genericDriver = "Generic Epson ESC/P-R".toLowerCase();
	            rasterMode = true;
	    }

		// Every list entry is tested, so later matches overwrite earlier ones, and the colour
		// list, scanned second, wins when entries from both lists match.
		if (((model.startsWith("kyocera")) || ((series != null) && (series.startsWith("kyocera")))
		        || ((title != null) && (title.startsWith("kyocera")))
		        || ((manufacturer != null) && (manufacturer.startsWith("kyocera"))))) {
			
			for (int index = 0; index < pcl5eModels.length; index++) {
				String aModel = pcl5eModels[index].toLowerCase();
		        // indexOf > 0 rather than >= 0 requires the model text to follow something, such
		        // as the make at the start of the name; a name that is only the model does not
		        // match.
		        if (((model.indexOf(aModel) > 0)) || ((series != null) && (series.indexOf(aModel) > 0))
		        		|| ((title != null) && (title.indexOf(aModel) > 0))
		        		|| ((manufacturer != null) && (manufacturer.indexOf(aModel) > 0))) {
		        	genericDriver = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		            rasterMode = true;
		        }
			}

			for (int index = 0; index < pcl5cModels.length; index++) {
				String aModel = pcl5cModels[index].toLowerCase();
		        if (((model.indexOf(aModel) > 0)) || ((series != null) && (series.indexOf(aModel) > 0))
		        		|| ((title != null) && (title.indexOf(aModel) > 0))
		        		|| ((manufacturer != null) && (manufacturer.indexOf(aModel) > 0))) {
		        	genericDriver = "Generic PCL 5c/PCL XL Printer".toLowerCase();
		            rasterMode = true;
		        }
			}
		}

		// Applied last, so for the one brand value checked here it replaces every earlier choice
		// with monochrome PCL in raster mode, even when no rule above matched.
		if (PrintersManager.getBrand().equals("australian_post")) {
			rasterMode = true;
			genericDriver = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		}

	}
	
	/**
	 * Restores every working and result field to its initial value; pdl and usbCommandSet go back
	 * to empty strings, not null.
	 */
	private void reset() {
		model = null;
		series = null;
		manufacturer = null;
		title = null;
		genericDriver = null;
		rasterMode = false;
		pdl = "";
		usbCommandSet = "";
	}
	
}
