package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Brother PocketJet (PJ), mobile (MW), RJ and QL printers in Brother's raster command mode:
 * uncompressed raster lines, empty lines as Z, each page printed and fed with Ctrl-Z.
 */
public class DriverBrotherPJMWRJ extends RasterDriver {

	/**
	 * Bytes per QL raster line: its 720-dot head.
	 */
	private static final int QL_LINE_BYTES = 90;

	private final boolean ql;

	public DriverBrotherPJMWRJ(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 300);
		String model = mdl != null ? mdl.toUpperCase() : "";
		ql = model.contains("QL-");
		if (model.contains("PJ-6") || model.contains("RJ-")) {
			resolutionX = 203;
			resolutionY = 203;
		}
		if (ql) {
			addPapers(0, roll(62, 58.9f));
		} else if (model.contains("RJ-")) {
			addPapers(0, roll(112, 104));
		} else if (model.contains("MW-2")) {
			addPapers(0, paper("a6", "A6", 105, 148, 3, 3));
		} else if (model.contains("MW-")) {
			addPapers(0, paper("a7", "A7", 74, 105, 3, 3));
		} else {
			addOfficePapers(3);
		}
	}

	@Override
	protected void beginJob(OutputStream output) throws Exception {
		// 200 NUL bytes clear a half-received command, ESC @ initialises, ESC i a 1 selects
		// raster mode and M 0 turns compression off.
		output.write(new byte[200]);
		output.write(new byte[] { 0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01, 0x4D, 0x00 });
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int rowBytes = (page.getWidth() + 7) / 8;
		byte[] bits = packMonochrome(page);
		int lineBytes = ql ? QL_LINE_BYTES : rowBytes;
		byte[] line = new byte[lineBytes];
		for (int y = 0; y < page.getHeight(); y++) {
			if (isBlank(bits, y * rowBytes, rowBytes)) {
				output.write('Z');
				continue;
			}
			Arrays.fill(line, (byte) 0);
			if (ql) {
				// The QL head takes its line from the right edge, so the row is mirrored.
				for (int x = 0; x < Math.min(page.getWidth(), lineBytes * 8); x++) {
					if ((bits[y * rowBytes + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
						int mirrored = lineBytes * 8 - 1 - x;
						line[mirrored >> 3] |= (byte) (0x80 >> (mirrored & 7));
					}
				}
				output.write(new byte[] { 'g', 0x00, (byte) lineBytes });
			} else {
				System.arraycopy(bits, y * rowBytes, line, 0, rowBytes);
				output.write('G');
				writeShortLE(output, lineBytes);
			}
			output.write(line);
		}
		// Ctrl-Z prints the page and feeds it out.
		output.write(0x1A);
	}

}
