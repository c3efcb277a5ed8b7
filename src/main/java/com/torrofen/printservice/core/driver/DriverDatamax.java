package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.core.transport.TransportBase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Datamax O'Neil printers in DPL: each page is downloaded as a monochrome BMP image into the
 * printer's memory, then printed by a label format that places that image.
 */
public class DriverDatamax extends RasterDriver {

	private static final int STX = 0x02;

	/**
	 * The image's name in printer memory; every page replaces the previous one.
	 */
	private static final String IMAGE_NAME = "PAGE";

	public DriverDatamax(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 203);
		addPapers(1, roll(58, 48), roll(80, 72), roll(112, 104));
	}

	@Override
	protected void writePage(OutputStream output, Bitmap page, int pageIndex) throws Exception {
		// STX I, memory module D, format B (BMP), the name, then the file.
		output.write(STX);
		writeAscii(output, "IDB" + IMAGE_NAME + "\r");
		output.write(toBmp(page));
		// STX L starts a label format; D11 keeps dots 1x1; the Y record prints the stored image at
		// row 0, column 0; E ends and prints the label.
		output.write(STX);
		writeAscii(output, "L\r");
		writeAscii(output, "D11\r");
		writeAscii(output, "1Y1100000000000" + IMAGE_NAME + "\r");
		writeAscii(output, "E\r");
	}

	/**
	 * A 1-bit BMP file, rows bottom up and padded to 4 bytes, palette entry 1 black.
	 */
	private byte[] toBmp(Bitmap page) {
		int width = page.getWidth();
		int height = page.getHeight();
		int rowBytes = (width + 7) / 8;
		int stride = (rowBytes + 3) & ~3;
		byte[] bits = packMonochrome(page);
		int dataOffset = 14 + 40 + 8;
		int pixelsPerMetre = Math.round(resolutionX / 0.0254f);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream(dataOffset + stride * height);
		bmp.write('B');
		bmp.write('M');
		writeIntLE(bmp, dataOffset + stride * height);
		writeIntLE(bmp, 0);
		writeIntLE(bmp, dataOffset);
		writeIntLE(bmp, 40);
		writeIntLE(bmp, width);
		writeIntLE(bmp, height);
		writeIntLE(bmp, 1 | (1 << 16));
		writeIntLE(bmp, 0);
		writeIntLE(bmp, stride * height);
		writeIntLE(bmp, pixelsPerMetre);
		writeIntLE(bmp, pixelsPerMetre);
		writeIntLE(bmp, 2);
		writeIntLE(bmp, 2);
		writeIntLE(bmp, 0x00FFFFFF);
		writeIntLE(bmp, 0x00000000);
		byte[] padding = new byte[stride - rowBytes];
		for (int y = height - 1; y >= 0; y--) {
			bmp.write(bits, y * rowBytes, rowBytes);
			bmp.write(padding, 0, padding.length);
		}
		return bmp.toByteArray();
	}

	private static void writeIntLE(ByteArrayOutputStream output, int value) {
		output.write(value);
		output.write(value >> 8);
		output.write(value >> 16);
		output.write(value >> 24);
	}

}
