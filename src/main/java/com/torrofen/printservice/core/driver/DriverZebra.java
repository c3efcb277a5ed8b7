package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;

/**
 * Zebra mobile printers and Zicox printers in CPCL: each page is one CPCL label at 203 dpi whose
 * image goes in CG (compressed graphics) bands of binary rows.
 */
public class DriverZebra extends RasterDriver {

	/**
	 * Rows per CG command.
	 */
	private static final int BAND_ROWS = 256;

	public DriverZebra(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 203);
		String model = mdl != null ? mdl.toLowerCase() : "";
		// 2 inch (iMZ220, QLn220), 3 inch (iMZ320, QLn320, Zicox) and 4 inch (ZQ520, P4T) media.
		int paper = model.contains("220") ? 0 : model.contains("520") || model.contains("p4t") || model.contains("510") ? 2 : 1;
		addPapers(paper, roll(58, 48), roll(80, 72), roll(112, 104));
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int rowBytes = (page.getWidth() + 7) / 8;
		int height = page.getHeight();
		byte[] bits = packMonochrome(page);
		// "! offset hres vres height qty" starts a label of height dots, one copy.
		writeAscii(output, "! 0 200 200 " + height + " 1\r\n");
		writeAscii(output, "PAGE-WIDTH " + rowBytes * 8 + "\r\n");
		for (int y = 0; y < height; y += BAND_ROWS) {
			int rows = Math.min(BAND_ROWS, height - y);
			// CG width-in-bytes height x y, then the rows as binary data.
			writeAscii(output, "CG " + rowBytes + " " + rows + " 0 " + y + " ");
			output.write(bits, y * rowBytes, rows * rowBytes);
			writeAscii(output, "\r\n");
		}
		writeAscii(output, "PRINT\r\n");
	}

}
