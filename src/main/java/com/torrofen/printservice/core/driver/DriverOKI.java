package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;

/**
 * OKI Microline 9-pin dot matrix printers in their Epson ESC/P emulation: the page goes out in
 * bands of 8 dot rows as ESC * double-density bit images, 120 by 72 dpi.
 */
public class DriverOKI extends RasterDriver {

	public DriverOKI(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 120);
		resolutionY = 72;
		addOfficePapers(6.35f);
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int width = page.getWidth();
		int height = page.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] bits = packMonochrome(page);
		byte[] columns = new byte[width];
		// ESC @ resets; ESC 3 24 sets the line spacing to 24/216 inch, one band of 8 dots.
		output.write(new byte[] { 0x1B, 0x40, 0x1B, 0x33, 24 });
		for (int y = 0; y < height; y += 8) {
			boolean blank = true;
			for (int x = 0; x < width; x++) {
				int column = 0;
				// The top pin is the most significant bit.
				for (int pin = 0; pin < 8 && y + pin < height; pin++) {
					if ((bits[(y + pin) * rowBytes + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
						column |= 0x80 >> pin;
					}
				}
				columns[x] = (byte) column;
				blank &= column == 0;
			}
			if (!blank) {
				// ESC * 1 nL nH: double density, width columns follow.
				output.write(new byte[] { 0x1B, 0x2A, 0x01 });
				writeShortLE(output, width);
				output.write(columns);
				output.write('\r');
			}
			output.write('\n');
		}
		// Form feed ejects the page.
		output.write(0x0C);
	}

}
