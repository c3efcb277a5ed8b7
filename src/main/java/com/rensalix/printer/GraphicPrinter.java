package com.rensalix.printer;

import com.rensalix.n5.N5Registry;

import java.io.IOException;

public class GraphicPrinter {

	/**
	 * Prints a graphic. Pending characters from the OutputStreamWriter are
	 * flushed before the graphic is sent.
	 * 
	 * @param height
	 *            height of graphic in pixels. May be up to 255 pixels.
	 * @param width
	 *            width of graphic in pixels. May be up to 576 pixels.
	 * @param data
	 *            bitmap data with 8 pixels per byte. Each row is padded to a
	 *            whole number of bytes, e.g. a 9 pixel wide image would be
	 *            2 bytes wide, so the length must be that row width times
	 *            the height.
	 * @return returns true if the bitmapped graphic is formatted and was
	 *         passed to the printer.
	 */
	public static boolean sendBitmap(int height, int width, byte[] data) {
		// Height can be no more than 255 pixels
		if (height < 1 || height > 255)
			return false;
		// Width can be no more than 576 pixels
		if (width < 1 || width > 576)
			return false;
		// Make sure we can use all the data or return false
		int align = 0;
		if ((width % 8 ) > 0)
			align = 1;
		if (data.length != ((width / 8) + align) * height)
			return false;
		// Ensure we have written all pending characters from OutputStreamWriters
		try {                   
			PrinterWriter.flush();
		} catch (IOException e) {}
		// Pass data to printer
		N5Registry.getMessageSender().sendPrintGraphic(data, height, width);
		return true;
	}

}
