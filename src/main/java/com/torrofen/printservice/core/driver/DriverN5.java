package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;

/**
 * The N5 printer: the page goes to its transport as 1-bit rows of exactly 72 bytes (576 dots at
 * 203 dpi), the form the N5 transport hands on in blocks of whole rows.
 */
public class DriverN5 extends RasterDriver {

	private static final int ROW_BYTES = 72;

	public DriverN5(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 203);
		addPapers(0, roll(80, 72));
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		int rowBytes = (page.getWidth() + 7) / 8;
		byte[] bits = packMonochrome(page);
		byte[] row = new byte[ROW_BYTES];
		int copied = Math.min(rowBytes, ROW_BYTES);
		for (int y = 0; y < page.getHeight(); y++) {
			System.arraycopy(bits, y * rowBytes, row, 0, copied);
			output.write(row);
		}
	}

}
