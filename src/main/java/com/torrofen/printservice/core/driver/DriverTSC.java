package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;
import java.util.Locale;

/**
 * TSC printers in TSPL: each page is a label of the paper's size whose image is one BITMAP
 * command at 203 dpi.
 */
public class DriverTSC extends RasterDriver {

	public DriverTSC(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 203);
		String model = mdl != null ? mdl.toLowerCase() : "";
		// Alpha-3R prints 3 inch receipts, the Alpha-4L and -4R and unknown models 4 inch media.
		addPapers(model.contains("alpha-3") ? 0 : 1, roll(80, 72), roll(112, 104));
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int rowBytes = (page.getWidth() + 7) / 8;
		int height = page.getHeight();
		byte[] bits = packMonochrome(page);
		// In TSPL a 0 bit is printed, so the dark dots are inverted.
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (byte) ~bits[i];
		}
		float widthMm = getSettings().getPaperWidth() * 25.4f / 72f;
		float heightMm = getSettings().getPaperHeight() * 25.4f / 72f;
		// Receipt models ("R") run continuous paper, the others labels with a 2 mm gap.
		String gap = printerName != null && printerName.toLowerCase().matches(".*alpha-\\dr.*") ? "0 mm" : "2 mm";
		writeAscii(output, String.format(Locale.US, "SIZE %.1f mm,%.1f mm\r\n", widthMm, heightMm));
		writeAscii(output, "GAP " + gap + ",0 mm\r\n");
		writeAscii(output, "DIRECTION 0\r\n");
		writeAscii(output, "CLS\r\n");
		int left = getSettings().getRect().left * resolutionX / 72;
		writeAscii(output, "BITMAP " + left + ",0," + rowBytes + "," + height + ",0,");
		output.write(bits);
		writeAscii(output, "\r\nPRINT 1,1\r\n");
	}

}
