package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * AirPrint printers in Apple raster (URF, "UNIRAST"): 24-bit sRGB pages of the whole sheet,
 * lines run-length coded as the format requires, at the first resolution the printer's URF
 * capabilities list (driver id "internal|||generic_urf|||W8,SRGB24,RS300-600,...").
 */
public class DriverURF extends RasterDriver {

	private int pageCount;

	public DriverURF(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 300);
		for (String capability : name.substring(name.lastIndexOf('|') + 1).split(",")) {
			if (capability.startsWith("RS")) {
				resolutionX = Integer.parseInt(capability.substring(2).split("-")[0].trim());
				resolutionY = resolutionX;
			}
		}
		// The raster covers the whole sheet; the printer leaves out what it cannot reach.
		addOfficePapers(0);
	}

	@Override
	public boolean print(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		pageCount = pages.size() * copies;
		return super.print(pages, copies, progressListener);
	}

	@Override
	protected void beginJob(OutputStream output) throws Exception {
		writeAscii(output, "UNIRAST\0");
		writeIntBE(output, pageCount);
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int width = page.getWidth();
		int height = page.getHeight();
		// Page header: 24 bits per pixel, sRGB, simplex, normal quality, then width, height and
		// resolution between reserved words.
		output.write(new byte[] { 24, 1, 1, 4 });
		writeIntBE(output, 0);
		writeIntBE(output, 0);
		writeIntBE(output, width);
		writeIntBE(output, height);
		writeIntBE(output, resolutionX);
		writeIntBE(output, 0);
		writeIntBE(output, 0);
		int[] row = new int[width];
		int[] next = new int[width];
		ByteArrayOutputStream line = new ByteArrayOutputStream(width * 4);
		for (int y = 0; y < height; ) {
			page.getPixels(row, 0, width, 0, y, width, 1);
			// A line is followed by its repeats, up to 256 lines in all.
			int repeat = 1;
			while (y + repeat < height && repeat < 256) {
				page.getPixels(next, 0, width, 0, y + repeat, width, 1);
				if (!Arrays.equals(row, next)) {
					break;
				}
				repeat++;
			}
			output.write(repeat - 1);
			line.reset();
			encodeLine(line, row);
			line.writeTo(output);
			y += repeat;
		}
	}

	/**
	 * Codes 0-127 repeat the next pixel that many times plus one; codes 129-255 are followed by
	 * 257 minus that many literal pixels.
	 */
	private static void encodeLine(ByteArrayOutputStream line, int[] row) {
		int width = row.length;
		for (int x = 0; x < width; ) {
			int run = 1;
			while (x + run < width && run < 128 && row[x + run] == row[x]) {
				run++;
			}
			if (run > 1 || x + 1 == width) {
				line.write(run - 1);
				writePixel(line, row[x]);
				x += run;
				continue;
			}
			int literal = 1;
			while (x + literal < width && literal < 128 && (x + literal + 1 == width || row[x + literal] != row[x + literal + 1])) {
				literal++;
			}
			if (literal == 1) {
				line.write(0);
				writePixel(line, row[x++]);
				continue;
			}
			line.write(257 - literal);
			for (int i = 0; i < literal; i++) {
				writePixel(line, row[x + i]);
			}
			x += literal;
		}
	}

	/**
	 * Writes the pixel's red, green and blue, a transparent pixel laid over white.
	 */
	private static void writePixel(ByteArrayOutputStream line, int pixel) {
		int alpha = Color.alpha(pixel);
		line.write(255 - (255 - Color.red(pixel)) * alpha / 255);
		line.write(255 - (255 - Color.green(pixel)) * alpha / 255);
		line.write(255 - (255 - Color.blue(pixel)) * alpha / 255);
	}

	private static void writeIntBE(OutputStream output, int value) throws Exception {
		output.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

}
