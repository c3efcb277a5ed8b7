/*
 * Builds a printer's option lists from a bundled ".dat" asset, then prints by feeding rendered
 * page bands to an external IJS driver process whose output is relayed to the printer transport.
 * The constructor reads a driver line, the selected printer line and four blank-line-separated
 * lists (paper sizes, trays, printout modes, duplex modes), and keeps only the list entries the
 * printer line refers to. print() picks a band height that fits in memory and sends job parameters
 * through IjsProcess. It then renders each page band by band, packs the pixels to RGB and sends
 * them row by row. StreamPump is a thread that copies the process's stdout to the transport
 * stream, and print() waits on it after each step so output errors surface early. The pump field
 * is shared between print() and IJSException, which reads any bytes the pump could not deliver.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.AppResources;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.SessionTransport;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.util.IjsProcess;
import com.torrofen.printservice.util.PrinterStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

public class DriverIJS extends Driver {

	/**
	 * Pump of the most recent print() call; print() interrupts any earlier one before replacing
	 * it, and IJSException reads its leftover buffer.
	 */
	protected StreamPump pump;

	/**
	 * Uses US symbols so paper sizes are always written with a '.' decimal point, whatever the
	 * device locale.
	 */
	private static final DecimalFormat SIZE_FORMAT;
	static {
	    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
	    SIZE_FORMAT = new DecimalFormat("0.00", symbols);
	}

	/**
	 * Driver line plus "|" plus the printer name; print() splits it on "|" to find the driver
	 * directory (part 0), the executable (part 2) and the printer name (part 3). It stays null if
	 * the constructor fails before assigning it, and print() then reports the printer as
	 * unsupported.
	 */
	protected String drv_name;
	/**
	 * Comma-separated "name=value" pairs sent to the driver as job parameters, or null when there
	 * are none.
	 */
	protected String drv_params;
	/**
	 * Environment for the driver process; it holds only the STP_DATA_PATH entry for gutenprint
	 * drivers and is null otherwise.
	 */
	String      drv_envp[];

	/**
	 * The name must have the form "<asset>|...|<line>": the text before the first "|" names the
	 * asset file, and the number after the last "|" selects the printer line. Any parsing failure
	 * is reported and the constructor still finishes, keeping whatever options were filled so far.
	 */
	public DriverIJS(String name, String mdl, TransportBase transport,
			Context context) {
		super(name, mdl, transport, context);

		mdl.indexOf(" series");

		Paper paper, paperA4 = null, paperLetter = null;

		// A name without a "|" or with a non-numeric tail throws here, before the try block, so
		// construction fails.
		int printerLineNumber = Integer.parseInt(name.substring(name.lastIndexOf("|")+1));
		BufferedReader in;
		String str;
		
		// Initialize tag/value lists
		final PrinterOption paperOption =	new PrinterOption(context, "paper", AppResources.StringIds.parameter_paper, true);
		final PrinterOption inputslot =	new PrinterOption(context, "tray", AppResources.StringIds.parameter_tray, false);
		final PrinterOption resolution =	new PrinterOption(context, "printoutmode", AppResources.StringIds.parameter_printoutmode, false);
		final PrinterOption duplex =	new PrinterOption(context, "duplexmode", AppResources.StringIds.parameter_duplexmode, false);
		
		try {
			// For a name such as "epson|...|7" this opens "printservice/epson.dat".
			InputStream is = context.getAssets().open("printservice/"+name.substring(0, name.indexOf("|"))+".dat");
			in = new BufferedReader(new InputStreamReader(is), 8192);

			// The first line describes the driver; the second line is read only to skip it.
			String driverLine = in.readLine();
			in.readLine();
			// With printerLineNumber 5, skip starts at 4 and the loop reads three lines, and printer_line
			// is the last of them. A blank line or end of file stops the loop early.
			int skip=printerLineNumber-1;
			String printer_line = null;
			
			// the last line read here describes the selected printer
			while(--skip>0) {
				printer_line = in.readLine();
				if(printer_line==null||printer_line.length()<=0)
					break;
			}

			// Consumes the rest of the printer block up to its blank line, so the next read starts
			// the paper-size list.
			while(true) {
				str = in.readLine();
				if(str==null||str.length()<=0)
					break;
			}

			// The four lists follow in a fixed order, each ended by a blank line or end of file;
			// printer lines refer to their entries by zero-based index.
			Vector<String> stplist;
			Vector<String> listofpapersizes;
			Vector<String> listofinputslots;
			Vector<String> listofprintoutmodes;
			Vector<String> listofduplexmodes;

			//Parse list of supported papersizes
			stplist = new Vector<String>();
			while(true) {
				str = in.readLine();
				if(str==null||str.length()<=0)
					break;
				stplist.add(str);
			}
			listofpapersizes = stplist;

			//Parse list of supported inputslots
			stplist = new Vector<String>();
			while(true) {
				str = in.readLine();
				if(str==null||str.length()<=0)
					break;
				stplist.add(str);
			}
			listofinputslots = stplist;

			//Parse list of supported printoutmodes
			stplist = new Vector<String>();
			while(true) {
				str = in.readLine();
				if(str==null||str.length()<=0)
					break;
				stplist.add(str);
			}
			listofprintoutmodes = stplist;

			//Parse list of supported duplexmodes
			stplist = new Vector<String>();
			while(true) {
				str = in.readLine();
				if(str==null||str.length()<=0)
					break;
				stplist.add(str);
			}
			listofduplexmodes = stplist;
			
			{
				String[] driverFields = driverLine.split("\\|");
				String[] printerFields = printer_line.split("\\|");
				int nameEnd = printerFields[0].indexOf(";");
				
				// drv_name is driverLine plus the printer's first field without any ";" suffix.
				// print() reads its parts back by index.
				drv_name = driverLine +"|"+ (nameEnd>=0? printerFields[0].substring(0, nameEnd): printerFields[0]);
				
				// For gutenprint drivers the version is taken from the driver line's second field,
				// and the data path comes from the first field.
				if (driverLine.indexOf("gutenprint")>=0) {
					// Trailing characters above '9' are trimmed, so "5.2.10a" yields
					// "STP_VERSION=5.2.10"; '.' stops the trim because it sorts below '9'.
					int versionEnd = driverFields[1].length()-1;
					while (driverFields[1].charAt(versionEnd)>'9') {
						versionEnd--;
					}
					
					drv_params = "STP_VERSION="+ driverFields[1].substring(0, versionEnd+1);
					drv_envp = new String[1];
			    	drv_envp[0] = "STP_DATA_PATH="+ StorageUtils.getSdcardDir(context, driverFields[0]).getAbsolutePath();
				} else {
					drv_params = null;
					drv_envp = null;
				}
				// An optional sixth printer field holds extra comma-separated driver parameters,
				// appended after any version parameter.
				if(printerFields.length>5) {
					if(drv_params!=null) {
						drv_params+=","+printerFields[5];
					} else {
						drv_params = printerFields[5];
					}
				}
				
				// The reader is closed here because all later work uses only the parsed lines.
				in.close();
				
				//parse default values
				int semicolon = printerFields[1].indexOf(";");
				// Fields 1 to 4 have the form "entries;default". For "0-2,5;3" the indices 0, 1, 2
				// and 5 get positions 0 to 3, so position 3 (list index 5) is the default. A field
				// with no ';' throws, and the outer catch ends parsing.
				int defaultIndex = Integer.parseInt(printerFields[1].substring(semicolon+1));
				String entryList = printerFields[1].substring(0, semicolon);
				String[] entries;
				if ( entryList.length() != 0)
					entries = entryList.split("\\,");
				else entries = new String[0];

				//****** parse papersizes
				Paper defpapersize = null;
				int position = 0;
				for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
					//each entry is a single list index or a range "from-to", "defaultIndex" is the position of the default one
					int dash = entries[entryIndex].indexOf("-");
					int i = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(0,dash)) : Integer.parseInt(entries[entryIndex]);
					int last = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(dash + 1)) : Integer.parseInt(entries[entryIndex]);
					for(; i <= last; i++) {
						//parse single elements from list
						String element = listofpapersizes.get(i);

						//split values by "|"
						String[] values = element.split("\\|");

						// Name for list
						String paper_name = values[1];

						// Short name
						String short_name = values[0];

						// Read paper size
						String[] paperSize = values[2].split("\\ ");
						// Paper entries are "short|name|width height|left bottom right
						// top[|params]", with sizes in points (1/72 inch).
						float sizex = Float.parseFloat(paperSize[0]);
						float sizey = Float.parseFloat(paperSize[1]);

						// Read imageable area
						paperSize = values[3].split("\\ ");
						float left = Float.parseFloat(paperSize[0]);
						float bottom = Float.parseFloat(paperSize[1]);
						float right = Float.parseFloat(paperSize[2]);
						float top = Float.parseFloat(paperSize[3]);

						// The imageable area is given with y measured from the bottom and is
						// flipped to top-based pixels. For height 792 and area "18 36 594 756",
						// the rect is left 18, top 36, right 594, bottom 756.
						RectF tempRect = new RectF(left, bottom, right, top);
						Rect rect = new Rect(Math.round(tempRect.left), Math.round(sizey - tempRect.bottom),
								Math.round(tempRect.right), Math.round(sizey - tempRect.top));

						// The display name is mapped to a string resource: "A4 (Borderless)"
						// becomes field "paper_a4_borderless". If no such field exists, id stays 0
						// and the raw name is used.
						int id = 0;
						try {
						    String id_string = "paper_"
								+ values[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
						    Field idField = AppResources.StringIds.class.getField(id_string);
						    id = idField.getInt(null);
						} catch (Exception e) {}
						
						
						// Without a fifth field the parameter is the size in inches, so 612 by 792
						// points gives "PaperSize=8.50x11.00".
						if(id == 0)
							paper = new Paper(context, short_name, paper_name, Math.round(sizex), Math.round(sizey), rect,
									values.length>4?values[4]:("PaperSize="+SIZE_FORMAT.format(sizex/72.0)+"x"+SIZE_FORMAT.format(sizey/72.0)));
						else
							paper = new Paper(context, short_name, id, Math.round(sizex), Math.round(sizey), rect,
									values.length>4?values[4]:("PaperSize="+SIZE_FORMAT.format(sizex/72.0)+"x"+SIZE_FORMAT.format(sizey/72.0)));
						
						// A4 and Letter are remembered by key so the default can be chosen between
						// them below.
						if (paper.getKey().equalsIgnoreCase("a4"))
							paperA4 = paper;
						if (paper.getKey().equalsIgnoreCase("letter"))
							paperLetter = paper;
						if(defaultIndex == position)
							defpapersize = paper;
						paperOption.addValue(paper);
						position++;
					}
				}
				
				paperOption.sortValues();
				// When both A4 and Letter are offered, compatible() chooses the default; otherwise
				// the listed default is kept and may be null if the default position was never
				// reached.
				defpapersize = paperA4 == null || paperLetter == null ? defpapersize : compatible(paperA4, paperLetter);
				paperOption.setDefaultValue(defpapersize);
				
				// Sorting above does not affect which paper is the default, because the default
				// was stored by object rather than by position.
				try {
					paperOption.setValue(defpapersize, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}

				//****** Input Slots/Trays
				semicolon = printerFields[2].indexOf(";");
				// Trays use the same "entries;default" field format, indexing the input-slot list.
				defaultIndex = Integer.parseInt(printerFields[2].substring(semicolon+1));
				entryList = printerFields[2].substring(0, semicolon);
				if ( entryList.length() != 0)
					entries = entryList.split("\\,");
				else entries = new String[0];
				position = 0;
				for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
					//each entry is a single list index or a range "from-to", "defaultIndex" is the position of the default one
					int dash = entries[entryIndex].indexOf("-");
					int i = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(0,dash)) : Integer.parseInt(entries[entryIndex]);
					int last = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(dash + 1)) : Integer.parseInt(entries[entryIndex]);
					for(; i <= last; i++) {
						//parse single elements from list
						String element = listofinputslots.get(i);
						
						//parse values
						String values[] = element.split("\\|");
						int id = 0;
						try {
						    String id_string = values[1].toLowerCase()
								.replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
						    Field idField = AppResources.StringIds.class.getField(id_string);
						    id = idField.getInt(null);
						} catch (Exception e) {}
						
						final Tray tray;
						// Tray entries are "key|name|params"; the name is looked up as a resource
						// with the same normalisation as paper, but without a prefix.
						if(id != 0)
							tray = new Tray(context, values[0],id,values[2]);
						else
							tray = new Tray(context, values[0],values[1],values[2]);
						inputslot.addValue(tray);
						
						// Only the entry at the default position becomes both the default and the
						// current value; if no position matches, the option has no default.
						if(defaultIndex == position) {
							inputslot.setDefaultValue(tray);
							try {
								inputslot.setValue(tray, false);
							} catch (Exception e) {
								PrintersManager.reportException(e);
							}
						}
						position++;
					}
				}

				//****** parse Printoutmodes
				semicolon = printerFields[3].indexOf(";");
				defaultIndex = Integer.parseInt(printerFields[3].substring(semicolon+1));
				entryList = printerFields[3].substring(0, semicolon);
				if ( entryList.length() != 0)
					entries = entryList.split("\\,");
				else entries = new String[0];
				position = 0;
				for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
					//each entry is a single list index or a range "from-to", "defaultIndex" is the position of the default one
					int dash = entries[entryIndex].indexOf("-");
					int i = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(0,dash)) : Integer.parseInt(entries[entryIndex]);
					int last = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(dash + 1)) : Integer.parseInt(entries[entryIndex]);
					for(; i <= last; i++) {
						//parse all other elements from list
						String element = listofprintoutmodes.get(i);
						
						//parse values
						String values[] = element.split("\\|");
						// An empty third field is replaced by "300" before it reaches
						// PrintoutMode.
						if (values[2].length() == 0) {
							values[2] = "300";
						}
						
						int id = 0;
						try {
						    String id_string = values[1].toLowerCase()
								.replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
						    Field idField = AppResources.StringIds.class.getField(id_string);
						    id = idField.getInt(null);
						} catch (Exception e) {}
						final PrintoutMode mode;
						// Printout mode entries need four fields, "key|name|third|params"; a
						// shorter entry throws and stops parsing.
						if(id == 0)
						mode = new PrintoutMode(context, values[0], values[1], values[2], values[3]);
						else
						mode = new PrintoutMode(context, values[0], id, values[2], values[3]);
						
						resolution.addValue(mode);
						if(defaultIndex == position) {
							
							// defaultIndex - default element in list
							resolution.setDefaultValue(mode);
							try {
								resolution.setValue(mode, false);
							} catch (Exception e) {
								PrintersManager.reportException(e);
							}
						}
						position++;
					}
				}
	
				//****** Duplex mode
				semicolon = printerFields[4].indexOf(";");
				defaultIndex = Integer.parseInt(printerFields[4].substring(semicolon+1)); 
				entryList = printerFields[4].substring(0, semicolon);
				if ( entryList.length() != 0)
					entries = entryList.split("\\,");
				else entries = new String[0];
				position = 0;
				for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
					//each entry is a single list index or a range "from-to", "defaultIndex" is the position of the default one
					int dash = entries[entryIndex].indexOf("-");
					int i = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(0,dash)) : Integer.parseInt(entries[entryIndex]);
					int last = dash >= 0 ? Integer.parseInt(entries[entryIndex].substring(dash + 1)) : Integer.parseInt(entries[entryIndex]);
					for(; i <= last; i++) {
						//parse single elements from list
						String element = listofduplexmodes.get(i);
						
						//parse values
						String values[] = element.split("\\|");
						int id = 0;
						try {
						    String id_string = values[1].toLowerCase()
								.replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
						    Field idField = AppResources.StringIds.class.getField(id_string);
						    id = idField.getInt(null);
						} catch (Exception e) {}
						
						final DuplexMode mode;
						// Duplex entries are "key|name|params" and are always built with false as
						// the fourth argument.
						if(id == 0)
							 mode = new DuplexMode(context, values[0],values[1],false, values[2]);
						else
							mode = new DuplexMode(context, values[0],id,false, values[2]);
						duplex.addValue(mode);
						if(defaultIndex == position) {
							
							// defaultIndex - default element in list
							duplex.setDefaultValue(mode);
							try {
								duplex.setValue(mode, false);
							} catch (Exception e) {
								PrintersManager.reportException(e);
							}
						}
						position++;
					}
				}
			}
		} catch (Exception e) {
			// Options parsed before the failure are still registered by the checks below.
			PrintersManager.reportException(e);
			e.printStackTrace();
		}

		// Only options with at least one value are registered, so a printer with an empty list
		// simply lacks that setting.
		if (paperOption.getValuesList().size() > 0)
			addOption(paperOption);
		if (resolution.getValuesList().size() > 0)
			addOption(resolution);
		if (inputslot.getValuesList().size() > 0)
			addOption(inputslot);
		if (duplex.getValuesList().size() > 0)
			addOption(duplex);
	}

	/**
	 * Returns false only when the base class rejects the job or the server answers HTTP 401; every
	 * other outcome, including failures, is passed to progressListener.finish() and returns true.
	 */
	@Override
	public boolean print(Vector<PageRenderer> pages, int copies, final PrintProgressListener progressListener) {
		if (!super.print(pages, copies, progressListener)) {
			return false;
		}

		Result result = Result.OK;
		int page = 0;
		int width, height;

		progressListener.start();
		// A null drv_name means the constructor never parsed a printer line.
		if(drv_name!=null) {
			Bitmap bitmap = null;
			try {
				String[] drv_parts = drv_name.split("\\|");
				
				// The resolution is halved until neither axis exceeds 600, so 1200x1200 becomes
				// 600x600 and 1440x720 becomes 360x180.
				width = getSettings().getResolutionX();
				height = getSettings().getResolutionY();
				while(width>600||height>600) {
					width/=2;
					height/=2;
				}
				// drv_parts[3] is the printer's own field only when driverLine itself holds three
				// "|"-separated fields.
				if (drv_parts[3].toLowerCase().indexOf("h470") >= 0) {
					if (transport.getClass().equals(SessionTransport.class)) {
						width/=3;
						if (width<100) {
							width=100;
						}
						height/=3;
						if (height<100) {
							height=100;
						}
					}
				}
				
				// bitmap_height is the band height in pixel rows. It starts at 1024 and halves
				// after every failed try until a band bitmap, its byte buffer and a trial raster
				// all fit, or the height drops to 4.
				int bitmap_height = 1024;
				boolean externalMemoryFreed = false;
				int bitmap_stride = 0;
				byte[] buffer = null;
				int marginLeft=0,marginTop=0,imageWidth=0,imageHeight=0;
				int raster_width=1024;
				int raster_height=256;
				
				// find the tallest band bitmap that still fits into memory
				while (bitmap_height>4) {
					PrinterStore.forceGarbageCollection();
					try {
						// Margins are in points and are converted to pixels by dpi/72, so an
						// 18-point left margin at 300 dpi gives 75 pixels.
						marginLeft = getSettings().getRect().left*width/72;
						marginTop = getSettings().getRect().top*height/72;
						int marginRight = (getSettings().getPaperWidth()-getSettings().getRect().right)*width/72;
						int marginBottom = (getSettings().getPaperHeight()-getSettings().getRect().bottom)*height/72;
						imageWidth = getSettings().getPaperWidth()*width/72-marginLeft-marginRight;
						imageHeight = getSettings().getPaperHeight()*height/72-marginTop-marginBottom;
						// A band is tried only if it is under 16 MiB at 4 bytes per pixel; at 2400
						// pixels wide, 1024 rows take 9,830,400 bytes and pass.
						if ((imageWidth*4*bitmap_height) < 16777216) {
							bitmap = Bitmap.createBitmap(imageWidth, bitmap_height, Bitmap.Config.ARGB_8888);
							if (bitmap!=null) {
								bitmap_stride = bitmap.getRowBytes();
								buffer = new byte[bitmap_stride*bitmap_height];
								if ((new byte[65536]) != null) {
									// A further 1024x256 bitmap is allocated and released at once
									// to check there is still room to spare beyond the band.
									Bitmap raster = Bitmap.createBitmap(raster_width, raster_height, Bitmap.Config.ARGB_8888);
									if (raster != null) {
										raster.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// After an allocation failure the band bitmap is released. If there was
						// none, and the height is already below 256, external memory is freed once
						// before smaller heights are tried.
						if (bitmap!=null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!externalMemoryFreed&&bitmap_height<256) {
							PrinterStore.freeExternalMemory();
							externalMemoryFreed = true;
						}
						buffer = null;
					}
					
					// This is reached only when no break happened, so a successful try keeps its
					// height.
					bitmap_height>>=1;
				}
				
				PrinterStore.forceGarbageCollection();
				
				// A null bitmap here means no band size fit, so the job ends with the
				// page-too-large error and nothing is sent.
				if(bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				
				if(result==Result.OK) {
					progressListener.onSending();

					if (transport instanceof IppTransport) {
						((IppTransport)transport).setCredentials(login, password);
					}
					
					// Runs once, except when checkError reports HTTP 426 on an IppTransport that
					// is not ready; the whole job is then resent after switching the transport to
					// blocking.
					while (true) {
						if (result != Result.OK) {
							break;
						}
						// Fixed raster description sent first: three 8-bit RGB channels, with
						// image size and dpi in pixels.
						String[] drv_attributes0 = new String[] {
							"OutputFD=2", // output_fd
							"NumChan=3",  // numchan
							"BitsPerSample=8", // bps
							"ColorSpace=DeviceRGB", // cspace
							"Width="+String.valueOf(imageWidth), // width
							"Height="+String.valueOf(imageHeight), // height
							"Dpi="+width+"x"+height // dpi
						};
						// Parameters are sent in this order: raster description, driver
						// parameters, printout mode, duplex, tray, paper. Each is a "name=value"
						// pair, and empty entries are skipped, except in the first two groups.
						String[] drv_attributes = drv_params != null ? drv_params.split("\\,") : new String[0];
						String[] drv_paper = ((Paper) getSettings().getPaperOption().getValue()).drv_params.split("\\,");
						String[] drv_printoutmode;
						String[] drv_duplex;
						String[] drv_tray;
						{
							PrinterOption option = getSettings().getOption("printoutmode");
							drv_printoutmode = (option != null) && (((PrintoutMode) option.getValue()).drv_params != null) ? ((PrintoutMode) option.getValue()).drv_params.split("\\,"): new String[0];
							option = getSettings().getOption("duplexmode");
							drv_duplex = (option != null) && (((DuplexMode) option.getValue()).drv_params != null) ? ((DuplexMode) option.getValue()).drv_params.split("\\,"): new String[0];
							option = getSettings().getOption("tray");
							drv_tray = (option != null) && (((Tray) option.getValue()).drv_params != null) ? ((Tray) option.getValue()).drv_params.split("\\,"): new String[0];
						}
					    
						// The driver executable is drv_parts[2] inside the phone directory for
						// drv_parts[0].
						IjsProcess ijs = new IjsProcess(new File(StorageUtils.getPhoneDir(context, drv_parts[0]), drv_parts[2]), drv_envp);
						// A pump left from an earlier attempt is interrupted before a new one
						// takes over pump.
						if (pump!=null) {
							pump.interrupt();
						}
						boolean is_bjnp = transport.getUri().startsWith("bjnp://");
						pump = new StreamPump(is_bjnp);
						// The pump starts before the process so driver output is drained from the
						// start of the job.
						OutputStream output = transport.openStream(false);
						pump.begin(ijs.stdout, output);
						try {
							// The IJS calls must follow this order: start, open, beginJob, all
							// setParam calls, then per page beginPage, sendData and endPage, then
							// endJob and close. Any false return becomes an IJSException.
							if(!ijs.start()) throw new IJSException();
							if(!ijs.open()) throw new IJSException();
							if(!ijs.beginJob(0)) throw new IJSException();

							for(int index=0; index<drv_attributes0.length; index++) {
								String[] nameVal = drv_attributes0[index].split("\\=");
								// An entry without '=' makes nameVal[1] throw, and the job aborts
								// like any other failure.
								if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
									throw new IJSException();
								}
							}
							for(int index=0; index<drv_attributes.length; index++) {
								String[] nameVal = drv_attributes[index].split("\\=");
								if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
									throw new IJSException();
								}
							}

							for (int index = 0; index < drv_printoutmode.length; index++) {
								if(drv_printoutmode[index].equals("")){
									continue;
								}
								String[] nameVal = drv_printoutmode[index].split("\\=");
								// Omit Quality:SpeedMech from passing to IJS driver function
								if(!("Quality:SpeedMech".equals(nameVal[0]))) {
									if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
										throw new IJSException();
									}
								}
							}

							for (int index = 0; index < drv_duplex.length; index++) {
								if(drv_duplex[index].equals("")){
									continue;
								}
								String[] nameVal = drv_duplex[index].split("\\=");
								if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
									throw new IJSException();
								}
							}

							for (int index = 0; index < drv_tray.length; index++) {
								if(drv_tray[index].equals("")){
									continue;
								}
								String[] nameVal = drv_tray[index].split("\\=");
								if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
									throw new IJSException();
								}
							}

							for (int index = 0; index < drv_paper.length; index++) {
								if(drv_paper[index].equals("")){
									continue;
								}
								String[] nameVal = drv_paper[index].split("\\=");
								if(!ijs.setParam(0, nameVal[0], nameVal[1])) {
									throw new IJSException();
								}
							}

							// Each copy resends every page; cancellation is checked before each
							// copy and before each page.
							for (int copy=0; copy<copies; copy++) {
								if(!progressListener.isCancelled()) {
									for(int pagenumber = 0; pagenumber < pages.size(); pagenumber++) {
										if(progressListener.isCancelled()) {
											break;
										}
										progressListener.setProgress(pagenumber);
										
										PageRenderer renderer = pages.elementAt(pagenumber);
										
										// After each driver call the loop below waits until the
										// pump has drained the driver's output, meaning it has
										// been blocked in read for more than 10 ms, or has ended.
										if (!ijs.beginPage()) throw new IJSException();
										while (pump.isAlive() && !pump.isStalled()) {
											Thread.yield();
										}
										
										// A pump that has ended carries any write error, which is
										// rethrown to abort the job.
										if(!pump.isAlive()) {
											Exception error = pump.getError();
											if (error!=null) {
												throw error;
											}
										}
									
										progressListener.setPageProgress(pagenumber,0);
										// y0 advances only after a band is sent, so a band that
										// fails to render is retried from the same row with a
										// smaller height.
										for (int y0=0; y0<imageHeight;) { 
											int height1 = imageHeight-y0;
											if (height1>bitmap_height) {
												height1=bitmap_height;
											}
											
											// The previous band is released before rendering the
											// next, so only one band bitmap is held at a time.
											if (bitmap!=null) {
												bitmap.recycle();
												bitmap = null;
												PrinterStore.forceGarbageCollection();
												bitmap = null;
											}
											try {
												// The region is in page pixels offset by the
												// margins, so band rows line up with the imageable
												// area.
												bitmap = renderer.renderRegion(new Rect(marginLeft,marginTop+y0,marginLeft+imageWidth, marginTop+y0+height1));
											} catch (OutOfMemoryError ex) {
												// An out-of-memory error halves the band height for
												// the rest of the job and reallocates the buffer to
												// match; below 4 rows the job fails with error_oom.
												PrinterStore.forceGarbageCollection();
												bitmap_height >>= 1;
												if (bitmap_height<4) {
													throw new Exception(context.getString(AppResources.StringIds.error_oom));
												}
												buffer = new byte[bitmap_stride*bitmap_height];
												continue;
											}
											
											bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
											// For a 2-pixel-wide band, rowSize is 6: source bytes
											// 0 to 7 become destination bytes 0 to 5, and
											// rowPadding skips any stride bytes past 8.
											int rowSize = bitmap.getWidth()*3;
											int rowPadding = bitmap.getRowBytes()-bitmap.getWidth()*4;
											
											int src=0;
											for (int y1 = 0; y1 < height1; y1++) {
												// drop the fourth byte of every pixel so the row is sent as packed RGB
												int dst = 0;
												// Packing in place works because dst never passes
												// src, and each row is written to the start of the
												// buffer only after the source bytes there were
												// read.
												do {
													buffer[dst] = buffer[src];
													buffer[dst+1] = buffer[src+1];
													buffer[dst+2] = buffer[src+2];
													dst += 3;
													src += 4;
												} while (dst<rowSize);
												src += rowPadding;
							
												// Exactly one packed row of width*3 bytes is sent
												// per call.
												if (!ijs.sendData(0, buffer, 0, dst)) {
													throw new IJSException();
												}
												
												while (pump.isAlive() && !pump.isStalled()) {
													Thread.yield();
												}
												
												if(!pump.isAlive()) {
													Exception error = pump.getError();
													if (error!=null) {
														throw error;
													}
												}
											}
											
											y0+=height1;
											// Page progress is the percentage of rows sent, so
											// 1500 of 3000 rows reports 50.
											progressListener.setPageProgress(pagenumber, y0*100/imageHeight);
										}
										
										if (!ijs.endPage()) {
											throw new IJSException();
										}
										
										while (pump.isAlive() && !pump.isStalled()) {
											Thread.yield();
										}
										
										if(!pump.isAlive()) {
											Exception error = pump.getError();
											if (error!=null) {
												throw error;
											}
										}

										// page counts pages sent across all copies and is reported
										// to finish().
										page++;
									}
								}
							}

							progressListener.onPreparing();
							// endJob may still produce output, so the pump is drained again before
							// closing.
							if(!ijs.endJob(0)) throw new IJSException();
							while (pump.isAlive() && !pump.isStalled()) {
								Thread.yield();
							}

							if(!pump.isAlive()) {
								Exception error = pump.getError();
								if (error!=null) {
									throw error;
								}
							}

							if(!ijs.close()) throw new IJSException();
							// A non-zero exit status of the driver process fails the job even if
							// every call succeeded.
							if(ijs.waitFor() != 0) throw new IJSException();

							// The pump ends when the driver's stdout reaches end of stream, so
							// this waits until all output has been written.
							while(pump.isAlive()) {
								Thread.yield();
							}

							Exception error = pump.getError();
							if (error!=null) {
								throw error;
							}
						} catch (Exception e) {
							// On any failure the transport stream is closed and the process
							// killed, so neither side stays blocked on the other.
							try {
								output.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							try {
								ijs.destroy();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							Exception pump_exception = pump.getError();
							// An I/O failure or "Broken pipe" that is not the pump's own error is
							// wrapped in IJSException, whose message adds any undelivered driver
							// output.
							if (pump_exception!=e&&(e instanceof IOException || "Broken pipe".equals(e.getMessage()))) {
								throw new IJSException(e);
							}
							throw e;
						}

						// Reached only after a clean job, so transport errors are checked after
						// all data is flushed.
						output.flush();
							
						try {
							// A non-null string from checkError turns the result into a transport
							// error carrying that message.
							String transportError = transport.checkError();
							if(transportError != null) {
								result = Result.PRINTING_ERROR;
								ResultType result_type = ResultType.ERROR_TRANSPORT;
								result_type.setMessage(transportError);
								result.setType(result_type);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// For HTTP 426 the finally block still disconnects before continue
							// restarts the job.
							if (message!=null&&message.indexOf("HTTP error 426")>0&&transport instanceof IppTransport&&!((IppTransport)transport).isReady()) {
								((IppTransport)transport).setBlocking(true);
								continue;
							}
							// Any error other than HTTP 401 is rethrown to the outer handler,
							// which classifies it.
							if (message==null||message.indexOf("HTTP error 401")<=0) {
								throw e;
							}
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							// the bitmap is recycled by the outer finally block
							return false;
						} finally {
							try {
								// The transport is disconnected on every path out of the check,
								// including the retry and the 401 return.
								transport.disconnect();
							} catch (Exception ex) {
								result = Result.PRINTING_ERROR;
								ResultType result_type = ResultType.ERROR_INTERNAL;
								result_type.setMessage(ex.getMessage());
								result.setType(result_type);
							}
						}
						
						// Ends the retry loop after one completed pass.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				String message;
				result = Result.PRINTING_ERROR;
				message = e.getMessage();
				ResultType result_type = ResultType.ERROR_INTERNAL;
				// Connection messages are reported as an unreachable printer; every other
				// exception is an internal error.
				if(message!=null&&(message.contains("failed to connect")||message.contains("Connection timed out")||message.contains("Host is down"))) {
					result_type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				result_type.setMessage(message);
				result.setType(result_type);
				PrintersManager.reportException(e);
			} finally {
				// Runs on every exit from the try block, including the 401 return.
				if (bitmap!=null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		} else {
			// The printer name is given as the message for an unsupported printer.
			result = Result.PRINTING_ERROR;
			ResultType result_type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			result_type.setMessage(printerName);
			result.setType(result_type);
		}
		
		// Cancellation takes priority over any other result.
		progressListener.finish(progressListener.isCancelled()?Result.CANCEL:result, pages.size(), page);
		return true;
	}

	/**
	 * Inner, non-static class, so its message can reach the outer pump field.
	 */
	protected class IJSException extends Exception {
		public IJSException() {
			super();
		}
		
		/**
		 * The cause is logged and reported here, since only the plain IJSException is thrown.
		 */
		public IJSException(Exception e) {
			this();
			e.printStackTrace();
			PrintersManager.reportException(e);
		}
		
		/**
		 * Waits for the pump to end, then appends any bytes it failed to deliver, decoded with the
		 * platform charset, so the text can hold the driver's own output.
		 */
		@Override
		public String getMessage() {
			String ijs_error = "IJS Error";
			while (pump.isAlive()) {
				Thread.yield();
			}
			synchronized (pump) {
				String unflushed = new String(pump.buffer,0,pump.bufferLength);
				if (unflushed.length()>0) {
					ijs_error = "IJS Error: " +unflushed;
				}
				return ijs_error;
			}
		}
	}
	
	/**
	 * Copies an input stream to an output stream on its own thread, batching reads into an
	 * 8192-byte buffer. It records the first write failure so the printing thread can detect it
	 * with isAlive() and getError().
	 */
	static class StreamPump extends Thread {
		/**
		 * Bytes read but not yet written; after a failed flush they stay here for IJSException to
		 * read.
		 */
		final byte buffer[] = new byte[8192];
		int bufferLength = 0;
		InputStream input;
		OutputStream output;
		Exception error;
		/**
		 * reading and readStart are guarded by this object and let isStalled() tell how long the
		 * current read has been blocked.
		 */
		boolean reading;
		long readStart;
		boolean bjnpMode;
		
		public StreamPump(boolean bjnpMode) {
			this.bjnpMode = bjnpMode;
		}
		
		/**
		 * Must be called only once per pump, because it starts the thread.
		 */
		public void begin(InputStream input, OutputStream output) throws Exception {
			this.input = input;
			this.output = output;
			this.start();
		}
		
		@Override
		public void run() {
			byte[] chunk = new byte[4096];
			int chunkSize;
						 
			try {
				while ((chunkSize = readChunk(chunk))!=-1) {
					// If writing fails, the thread ends at once and the bytes stay buffered.
					if (bufferLength + chunkSize > buffer.length && !flushBuffer()) {
						return;
					}
					System.arraycopy(chunk, 0, buffer, bufferLength, chunkSize);
					bufferLength += chunkSize;
				}
				flushBuffer();
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportException(e);
			}
		}
		
		/**
		 * True only while the thread is alive and one read has been blocked for more than 10 ms,
		 * which print() takes to mean the driver has nothing more to send for now.
		 */
		boolean isStalled() {
			if (!isAlive()) {
				return false;
			}
			
			synchronized (this) {
				return reading && (System.currentTimeMillis()-readStart)>10;
			}
		}
		
		/**
		 * The read itself runs outside the lock, so isStalled() can check the flag while read
		 * blocks.
		 */
		int readChunk(byte[] chunk) throws Exception {
			int chunkSize;
			synchronized (this) {
				reading = true;
				readStart = System.currentTimeMillis();
			}
			chunkSize = input.read(chunk);
			synchronized (this) {
				reading = false;
				return chunkSize;
			}
		}
		
		/**
		 * Writes and empties the buffer and returns true; on failure it stores the exception and
		 * leaves bufferLength unchanged.
		 */
		boolean flushBuffer() {
			boolean res = false;
			try {
				if (bjnpMode) {
					int prevPos = 0;
					for (int index=0; index<bufferLength; index++) {
						int endPos = index+5;
						// In bjnp mode the buffer is cut before each of two fixed six-byte
						// markers, and each piece before a marker is written and flushed alone.
						// With markers at 0 and 100 in 300 bytes, bytes 0 to 99 are flushed, then
						// 100 to 299 are written. A marker whose six bytes do not all fit in the
						// buffer is not matched.
						if (buffer[index]==(byte)0x1B&&endPos<bufferLength&&buffer[index+1]=='['&&buffer[index+2]=='K'&&buffer[index+3]==2&&buffer[index+4]==0&&buffer[endPos]==0) {
							if (prevPos<index) {
								output.write(buffer, prevPos, index - prevPos);
								output.flush();
								prevPos = index;
							}
						} else if (buffer[index]=='<'&&endPos<bufferLength&&buffer[index+1]=='?'&&buffer[index+2]=='x'&&buffer[index+3]=='m'&&buffer[index+4]=='l'&&buffer[endPos]==' ') {
							if (prevPos<index) {
								output.write(buffer, prevPos, index - prevPos);
								output.flush();
								prevPos = index;
							}
						}
					}
					
					// The last piece is written without its own flush.
					if (prevPos<bufferLength) {
						output.write(buffer, prevPos, bufferLength - prevPos);
					}
				} else {
					output.write(buffer, 0, bufferLength);
				}
				
				// Reset only after every write succeeded.
				bufferLength = 0;
				res = true;
			} catch (Exception e) {
				error = e;
			}
			
			return res;
		}
		
		/**
		 * Returns the stored flush failure, or null if every flush succeeded.
		 */
		Exception getError() {
			return error;
		}
	}
}
