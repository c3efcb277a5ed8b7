package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;

/**
 * ESC/POS raster printing, shared by the thermal receipt and mobile printers: each page is sent
 * as GS v 0 raster bands at 203 dpi, then fed out.
 */
abstract class EscPosDriver extends RasterDriver {

	/**
	 * Rows per GS v 0 command, small enough for the receive buffer of mobile printers.
	 */
	private static final int BAND_ROWS = 128;

	/**
	 * Lines fed after a page, so its end clears the tear bar.
	 */
	private static final int FEED_LINES = 4;

	EscPosDriver(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 203);
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int rowBytes = (page.getWidth() + 7) / 8;
		byte[] bits = packMonochrome(page);
		// Blank rows at the bottom are not sent, so the roll is not fed past the content.
		int height = page.getHeight();
		while (height > 0 && isBlank(bits, (height - 1) * rowBytes, rowBytes)) {
			height--;
		}
		// ESC @ resets the printer to its defaults.
		output.write(new byte[] { 0x1B, 0x40 });
		for (int y = 0; y < height; y += BAND_ROWS) {
			int rows = Math.min(BAND_ROWS, height - y);
			// GS v 0 m xL xH yL yH: normal density, width in bytes, height in dots.
			output.write(new byte[] { 0x1D, 0x76, 0x30, 0x00 });
			writeShortLE(output, rowBytes);
			writeShortLE(output, rows);
			output.write(bits, y * rowBytes, rows * rowBytes);
		}
		// ESC d n prints the buffer and feeds n lines.
		output.write(new byte[] { 0x1B, 0x64, FEED_LINES });
	}

}
