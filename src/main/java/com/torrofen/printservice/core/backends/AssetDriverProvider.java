/*
 * Matches printers against a text asset at printservice/<driverFile>.dat and builds drivers for
 * the matches. The asset's first line is a header, and its data starts on the third line. The
 * constructor parses the header into the inherited resourcePath, manufacturerName, version and
 * driverId fields. findMatchingPrinters and listAllPrinters each reopen the asset and walk its
 * data lines, where the text before the first '|' is a ';'-separated list of model aliases.
 * Entries carry ids of the form driverFile|version|alias|line, and the two create methods pick a
 * driver class from the asset name they find.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCUPSHPLIP;
import com.torrofen.printservice.core.driver.DriverEscpr;
import com.torrofen.printservice.core.driver.DriverIJS;
import com.torrofen.printservice.core.driver.DriverSplix;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AssetDriverProvider extends DriverMatcher {

	/**
	 * Asset base name, without folder or extension; createDriverFromModel only answers ids that
	 * contain it.
	 */
	protected String driverFile;
	
	public AssetDriverProvider(Context context, String driverFile) {
		super(context, "", "", "", "");
		this.driverFile = driverFile;
		
		try {
			AssetManager assetManager = context.getAssets();
			// The header must contain '|', or the substring calls below throw. On IOException the
			// stack trace is printed and the four fields are left unset here.
			BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + driverFile + ".dat")),8192);
			String line = in.readLine();
			
			// Example header "drv_foo|1.0|bar" gives resourcePath "drv_foo", manufacturerName
			// "foo", version "1.0" and driverId "bar".
			resourcePath = line.substring(0, line.indexOf("|"));
			manufacturerName = line.substring(line.indexOf("_") + 1, line.indexOf("|"));
			version = line.substring(line.indexOf("|") + 1, line.lastIndexOf("|"));
			driverId = line.substring(line.lastIndexOf("|") + 1, line.length());

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		AssetManager assetManager = context.getAssets();

		// Runs before the inherited model, series, title, manufacturer, genericDriver and
		// rasterMode fields are read below.
		selectGenericDriver(printer);
		
		// Scratch buffer for one lowercased alias, so an alias may not exceed 1024 chars.
		char[] buf = new char[1024];
		
		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + driverFile + ".dat")),8192);
			String currentLine;
			// Skips the two leading lines. After the increment below, lines holds the 1-based file
			// line of the current entry, e.g. 3 for the first data line.
			in.readLine();
			in.readLine();

			// currentMatch is never reset between lines, so a match on one line limits which
			// branches can add entries on later lines.
			int currentMatch = TYPE_NONE;
			int index = 0;
			int newIndex;
			int last = 0;
			int len;
			int lines = 2;
			boolean foundGeneric = false;

			while ((currentLine = in.readLine()) != null) {
				if (currentLine.length() <= 0) break;
				lines++;

				// After an exact model or series match on a line's first alias, later lines are
				// still counted but not matched.
				if (foundGeneric) continue;

				newIndex = -1;
				String driverName = currentLine.substring(0, currentLine.indexOf("|"));
				
				// Add Canon PIXMA MP600R to Canon MP600
				if (driverName.startsWith("Canon") && ((driverName.endsWith("MP600")))) {
					driverName += ";Canon PIXMA MP600R";
				}

				// Add Canon PIXMA iP5200R to Canon iP5200
				if (driverName.startsWith("Canon") && ((driverName.endsWith("iP5200")))) {
					driverName += ";Canon PIXMA iP5200R";
				}

				// Words of the previous alias after expansion. This is still null for a line's
				// first alias, so a '*' there would throw.
				String[] modelParams = null;
				do {
					index = newIndex + 1;
					newIndex = driverName.indexOf(";", index);
					String driverMatch;
					if (newIndex < 0) {
						driverMatch = driverName.substring(index);
					} else {
						driverMatch = driverName.substring(index, newIndex);
					}
					driverMatch = driverMatch.toLowerCase();

					len = driverMatch.length();
					driverMatch.getChars(0, len, buf, 0);
					
					// '*' is replaced by the word at the same position in the previous alias
					StringBuffer sbuf = new StringBuffer(1024);
					// Each space-separated word advances itemIndex by one. Example: after "foo bar
					// 100", modelParams is [foo, bar, 100]. For "baz *", the space at i=3 appends
					// " baz" and sets itemIndex to 1, then the '*' at i=4 appends modelParams[1],
					// giving "baz bar".
					int itemIndex = 0;
					last = 0;
					
					for (int i = 0; i < len; i++) {						
						if (buf[i] == '*') {
							if (i - last > 0) {
								sbuf.append(' ');
								sbuf.append(buf, last, i - last);
								itemIndex++;
							}
							sbuf.append(' ');
							sbuf.append(modelParams[itemIndex]);
							itemIndex++;
							last = i + 1;
							continue;
						}
						if (buf[i] != ' ') continue;
						sbuf.append(' ');
						sbuf.append(buf, last, i - last);
						itemIndex++;
						last = i + 1;
					}
					
					if (len - last > 0) {
						sbuf.append(' ');
						sbuf.append(buf, last, len - last);
					}
					
					driverMatch = sbuf.toString().trim();
					modelParams = driverMatch.split(" ");
					
					// Model and series matches count as raster matches. A model match goes to the
					// front of the result, and a series match is appended.
					if ((driverMatch.equalsIgnoreCase(model)) || (driverMatch.equalsIgnoreCase(series))) {
						currentMatch = TYPE_RASTER;
						// Example id: drv_foo|1.0|bar 100|3 for an alias on the first data line.
						PrinterInfo2 printerInfo = new PrinterInfo2(this.driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), driverMatch, 
																	currentMatch == TYPE_PCL, this);
						
						if (driverMatch.equalsIgnoreCase(model)) {
							result.add(0, printerInfo);
						} else {
							result.add(printerInfo);
						}

						// an exact match on the first name of a line ends the search
						if (index == 0) {
							foundGeneric = true;
							break;
						}
					} else if (currentMatch < TYPE_RASTER  && (driverMatch.equalsIgnoreCase(title) ||
							driverMatch.equalsIgnoreCase(manufacturer))) {
						// Title or manufacturer matches add entries only while currentMatch is
						// below TYPE_RASTER.
						currentMatch = TYPE_RASTER;
						result.add(new PrinterInfo2(this.driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), driverMatch, 
								currentMatch == TYPE_PCL, this));
					} else if (currentMatch == TYPE_NONE && driverMatch.equalsIgnoreCase(genericDriver)) {
						// The generic alias counts only while nothing has matched yet. rasterMode
						// picks TYPE_POSTSCRIPT over TYPE_PCL, and in both cases the entry's flag
						// is true.
						currentMatch = rasterMode ? TYPE_POSTSCRIPT : TYPE_PCL;
						result.add(new PrinterInfo2(this.driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), driverMatch,
								currentMatch == TYPE_PCL || currentMatch == TYPE_POSTSCRIPT, this));
					}
					// An alias with this 12-character prefix appends two derived aliases to
					// driverName, and the do loop visits them later.
					if (driverMatch.startsWith("canon pixma ")) {
						driverName = driverName + ";canon inkjet " + driverMatch.substring(12) + ";canon " + driverMatch.substring(12);
						// Recomputed because driverName grew; if this was the last alias, newIndex
						// was -1 and the loop would stop before reaching the appended aliases.
						newIndex = driverName.indexOf(";", index);
					} else if (driverMatch.startsWith("canon pixus ")) {
						// The derived alias has the prefix checked just above, so it expands again
						// when its turn comes.
						driverName = driverName + ";canon pixma " + driverMatch.substring(12);
						newIndex = driverName.indexOf(";", index);
					}
				} while (newIndex != -1);
			}
			
			in.close();
			
			// Without a raster match, any entry whose isSelected() is false raises currentMatch to
			// TYPE_RASTER, which keeps the fallback below from adding an entry.
			if (currentMatch != TYPE_RASTER) {
				for (Iterator<PrinterInfo2> i = result.iterator(); i.hasNext();) {
					if (!(i.next()).isSelected()) {
						currentMatch = TYPE_RASTER;
					}
				}
			}
			
			// for Epson L-series
			if (currentMatch == TYPE_NONE && "drv_escpr".equals(driverFile) && 
					(model.startsWith("epson l") || 
							(title != null && title.startsWith("epson l")) || 
							(manufacturer != null && manufacturer.startsWith("epson l")))) {
				// Reached only while currentMatch is still TYPE_NONE for the escpr asset. The name
				// comes from model first, then title, then manufacturer, and this id has no
				// version or line number.
				currentMatch = TYPE_PCL;
				String displayName = manufacturer;
				if (title != null && title.startsWith("epson l")) displayName = title;
				if (model.startsWith("epson l")) displayName = model;
				result.add(new PrinterInfo2(driverFile + "|" + displayName, displayName, true, this));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		AssetManager assetManager = context.getAssets();

		List<PrinterInfo2> result = new ArrayList<PrinterInfo2>();

		String currentLine;
		String[] kyoceraModels;
		// Counts file lines as findMatchingPrinters does, so an alias gets the same line number in
		// both kinds of id.
		int lines = 2;
		int index;
		int j;
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + driverFile + ".dat")),8192);
			in.readLine();
			in.readLine();

			while ((currentLine = in.readLine()) != null) {
				if (currentLine.length() <= 0) {
					break;
				}
				lines++;
				
				String modelName = currentLine.substring(0, currentLine.indexOf("|"));
				
				index = -1;
				
				do {
					j = index + 1;
					index = modelName.indexOf(";", j);
					String driverMatch;
					if (index < 0) {
						driverMatch = modelName.substring(j);
					} else {
						driverMatch = modelName.substring(j, index);
					}

					// Aliases starting with '*' are skipped because listing does no expansion. The
					// aliases derived during matching are not listed either.
					if (!driverMatch.startsWith("*")) {
						result.add(new PrinterInfo2(driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), driverMatch, false, this));
						
						// Each of the two generic PCL aliases also lists one entry per name in the
						// inherited pcl5eModels or pcl5cModels array, with a fixed vendor prefix
						// and the generic alias's id.
						if (("Generic PCL 5e/PCL XL".equals(driverMatch))) {
							kyoceraModels = pcl5eModels;
							for (int i = 0; i < kyoceraModels.length; i++) {
								result.add(new PrinterInfo2(driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), "Kyocera " + kyoceraModels[i],true, this));
							}
						} else if ("Generic PCL 5c/PCL XL".equals(driverMatch)) {
							kyoceraModels = pcl5cModels;
							for (int i = 0; i < kyoceraModels.length; i++) {
								result.add(new PrinterInfo2(driverFile + "|" + version + "|" + driverMatch + "|" + Integer.toString(lines), "Kyocera " + kyoceraModels[i],true, this));
							}
						}
					}

				} while (index != -1);
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printer, TransportBase transport) {
		
		// Chooses the class by the asset name found in getDisplayName(). Each branch returns, so
		// the first of hplip, escpr and splix found wins, and anything else gets DriverIJS.
		if (printer.getDisplayName().contains("drv_hplip")){
			return new DriverCUPSHPLIP(printer.getDisplayName(), printer.getLabel(), transport, context);
		} if (printer.getDisplayName().contains("drv_escpr")) {
			return new DriverEscpr(printer.getDisplayName(), printer.getLabel(), transport, context);
		} if (printer.getDisplayName().contains("drv_splix")) {
			return new DriverSplix(printer.getDisplayName(), printer.getLabel(), transport, context);
		} else {
			return new DriverIJS(printer.getDisplayName(), printer.getLabel(), transport, context);
		}

	}

	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		// Ids that don't contain this asset's name get null; otherwise the class is chosen from
		// the id in the same order as createDriver.
		if (id.contains(driverFile)) {
			if (id.contains("drv_hplip")) {
				return new DriverCUPSHPLIP(id, model, transport, context);
			} else if (id.contains("drv_escpr")) {
				return new DriverEscpr(id, model, transport, context);
			}  else if (id.contains("drv_splix")) {
				return new DriverSplix(id, model, transport, context);
			} else {
				return new DriverIJS(id, model, transport, context);
			}
		}
		
		return null;
	}

}
