package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintableArea;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.scan.ScanListener2;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of every printer driver. A driver holds the options it registered in its constructor
 * (paper, tray, print-out mode, ...) and the transport it sends through; print renders the pages
 * at the resolution of the chosen print-out mode and sends them.
 *
 * Drivers override print, call super.print first and stop when it returns false. Raster drivers
 * that send one page image at a time can then hand the job to printPages and write their printer
 * language in beginJob, writePage and endJob.
 */
public abstract class Driver extends PrinterDriver {

	/**
	 * Countries where Letter is the usual paper size; everywhere else A4 is.
	 */
	private static final String[] LETTER_COUNTRIES = { "US", "CA", "MX", "CL", "CO", "VE", "PH", "PR", "CR", "GT", "PA", "SV", "DO", "BZ" };

	protected Context context;
	/**
	 * The driver id the provider built the driver from (printer.drv_name).
	 */
	protected String name;
	/**
	 * The readable model name (printer.drv_readable_name), shown in messages about this printer.
	 */
	protected String printerName;
	/**
	 * Credentials for transports that ask for them (IPP); null until setCredentials.
	 */
	protected String login;
	protected String password;
	/**
	 * Resolution used when the driver registers no "printoutmode" option.
	 */
	protected int resolutionX = 300;
	protected int resolutionY = 300;

	private final Vector<PrinterOption> options = new Vector<PrinterOption>();
	private final Settings settings = new Settings();

	public Driver(String name, String mdl, TransportBase transport, Context context) {
		this.name = name;
		this.printerName = mdl;
		this.transport = transport;
		this.context = context;
	}

	/**
	 * Registers an option; the order of registration is the order shown to the user.
	 */
	protected void addOption(PrinterOption option) {
		options.add(option);
	}

	public List<PrinterOption> getOptions() {
		return options;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * Gives a roll or custom paper its size in points; 0, 0 goes back to the chosen paper's size.
	 */
	public void setPaperSize(int width, int height) {
		settings.customWidth = width;
		settings.customHeight = height;
	}

	/**
	 * Picks the default of two equivalent papers by the device locale: Letter where it is the
	 * usual size, A4 elsewhere.
	 */
	protected Paper compatible(Paper paperA4, Paper paperLetter) {
		String country = Locale.getDefault().getCountry();
		for (String letterCountry : LETTER_COUNTRIES) {
			if (letterCountry.equalsIgnoreCase(country)) {
				return paperLetter;
			}
		}
		return paperA4;
	}

	/**
	 * Checks that the job can be sent: without a transport the listener is told and false is
	 * returned, and the caller must then stop without reporting again.
	 */
	public boolean print(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		if (transport != null) {
			return true;
		}
		Result result = Result.PRINTING_ERROR;
		ResultType resultType = ResultType.ERROR_TRANSPORT;
		resultType.setMessage(printerName);
		result.setType(resultType);
		progressListener.finish(result, pages.size(), 0);
		return false;
	}

	/**
	 * The job flow shared by raster drivers: opens the transport, lets the driver begin the job,
	 * renders every page of every copy at the driver resolution and hands it to writePage, ends the
	 * job, then reads the transport's error and disconnects. The listener hears the whole course of
	 * the job, its finish included.
	 */
	protected void printPages(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		Result result = Result.OK;
		int sent = 0;
		progressListener.start();
		try {
			OutputStream output = transport.openStream(false);
			progressListener.onSending();
			beginJob(output);
			for (int copy = 0; copy < copies && !progressListener.isCancelled(); copy++) {
				for (int index = 0; index < pages.size(); index++) {
					if (progressListener.isCancelled()) {
						break;
					}
					progressListener.setProgress(index);
					progressListener.setPageProgress(index, 0);
					Bitmap page = renderPage(pages.elementAt(index));
					try {
						writePage(output, page, index);
					} finally {
						page.recycle();
					}
					output.flush();
					progressListener.setPageProgress(index, 100);
					sent++;
				}
			}
			endJob(output);
			output.flush();
			progressListener.onPreparing();
			String transportError = transport.checkError();
			if (transportError != null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_TRANSPORT;
				resultType.setMessage(transportError);
				result.setType(resultType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(message);
			result.setType(resultType);
			PrintersManager.reportException(e);
		} catch (OutOfMemoryError e) {
			result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
		} finally {
			try {
				transport.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressListener.finish(progressListener.isCancelled() ? Result.CANCEL : result, pages.size(), sent);
	}

	/**
	 * Written once before the first page; nothing by default.
	 */
	protected void beginJob(OutputStream output) throws Exception {
	}

	/**
	 * Writes one rendered page (the imageable area at getSettings() resolution) in the printer's
	 * language. Drivers that use printPages override it.
	 */
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " sends no raster pages");
	}

	/**
	 * Written once after the last page; nothing by default.
	 */
	protected void endJob(OutputStream output) throws Exception {
	}

	/**
	 * Renders the imageable area of a page at the driver resolution, on white.
	 */
	protected Bitmap renderPage(PageRenderer renderer) {
		Rect area = settings.getRect();
		int dpiX = settings.getResolutionX();
		int dpiY = settings.getResolutionY();
		Rect region = new Rect(area.left * dpiX / 72, area.top * dpiY / 72, area.right * dpiX / 72, area.bottom * dpiY / 72);
		Bitmap bitmap = renderer.renderRegion(region);
		if (bitmap.getWidth() != region.width() || bitmap.getHeight() != region.height()) {
			Bitmap page = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
			BitmapCanvas canvas = new BitmapCanvas(page);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, region.width(), region.height()), null);
			bitmap.recycle();
			bitmap = page;
		}
		return bitmap;
	}

	/**
	 * Packs a page into 1-bit rows, most significant bit first, 1 for a dark dot: a pixel is dark
	 * when its luminance is below 128 and it is not transparent. Each row takes (width + 7) / 8
	 * bytes.
	 */
	protected static byte[] packMonochrome(Bitmap page) {
		int width = page.getWidth();
		int height = page.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] result = new byte[rowBytes * height];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			page.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int pixel = row[x];
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) >= 128 && luminance < 128) {
					result[y * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
				}
			}
		}
		return result;
	}

	/**
	 * Sets an option's value from outside (UI, profiles, saved settings).
	 */
	@Override
	public boolean setParameter(String optionKey, OptionValue value) throws Exception {
		PrinterOption option = settings.getOption(optionKey);
		if (option == null) {
			return false;
		}
		option.setValue(value, true);
		return true;
	}

	@Override
	public OptionValue getPrinterParameter(String optionKey) {
		PrinterOption option = settings.getOption(optionKey);
		return option == null ? null : option.getValue();
	}

	@Override
	public boolean isReady() {
		return transport != null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getModel() {
		return printerName;
	}

	@Override
	public String getConnectionString() {
		return transport == null ? null : transport.getUri();
	}

	/**
	 * Printer drivers do not scan.
	 */
	@Override
	public boolean startScan(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed) {
		return false;
	}

	@Override
	public boolean startPreview(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed) {
		return false;
	}

	@Override
	public List<ScanListener2> getScanOptions() {
		return new ArrayList<ScanListener2>();
	}

	@Override
	public void stopScan() {
	}

	/**
	 * The page geometry and resolution that follow from the current option values: sizes and the
	 * imageable area in points (1/72 inch) from the top left corner of the paper, resolutions in
	 * dots per inch.
	 */
	public class Settings implements PrintableArea {

		int customWidth;
		int customHeight;

		/**
		 * The option registered under this id, or null.
		 */
		public PrinterOption getOption(String id) {
			for (PrinterOption option : options) {
				if (option.getId().equals(id)) {
					return option;
				}
			}
			return null;
		}

		/**
		 * The option whose values are Paper, or null when the driver has none.
		 */
		public PrinterOption getPaperOption() {
			for (PrinterOption option : options) {
				if (option.isPaper()) {
					return option;
				}
			}
			return null;
		}

		private Paper getPaper() {
			PrinterOption option = getPaperOption();
			return option == null ? null : (Paper) option.getValue();
		}

		@Override
		public int getPaperWidth() {
			if (customWidth > 0) {
				return customWidth;
			}
			Paper paper = getPaper();
			return paper == null ? 0 : paper.getWidth();
		}

		@Override
		public int getPaperHeight() {
			if (customHeight > 0) {
				return customHeight;
			}
			Paper paper = getPaper();
			return paper == null ? 0 : paper.getHeight();
		}

		/**
		 * The imageable area. A custom size keeps the paper's margins.
		 */
		@Override
		public Rect getRect() {
			Paper paper = getPaper();
			if (paper == null) {
				return new Rect(0, 0, getPaperWidth(), getPaperHeight());
			}
			Rect area = new Rect(paper.getImageableArea());
			if (customWidth > 0) {
				area.right = customWidth - (paper.getWidth() - area.right);
			}
			if (customHeight > 0) {
				area.bottom = customHeight - (paper.getHeight() - area.bottom);
			}
			return area;
		}

		@Override
		public int getResolutionX() {
			PrintoutMode mode = getPrintoutMode();
			return mode == null ? resolutionX : mode.getResolutionX();
		}

		@Override
		public int getResolutionY() {
			PrintoutMode mode = getPrintoutMode();
			return mode == null ? resolutionY : mode.getResolutionY();
		}

		private PrintoutMode getPrintoutMode() {
			PrinterOption option = getOption("printoutmode");
			return option == null ? null : (PrintoutMode) option.getValue();
		}
	}

	/**
	 * A canvas drawing into a bitmap with bitmap filtering and dithering, so scaled page images
	 * keep their detail.
	 */
	public static class BitmapCanvas extends Canvas {

		public BitmapCanvas(Bitmap bitmap) {
			super(bitmap);
			setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
		}
	}
}
