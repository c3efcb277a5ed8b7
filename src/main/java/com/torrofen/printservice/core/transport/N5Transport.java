/*
 * Turns a stream of 1-bit raster bytes into bitmap bands for a printer library. Each row is 72
 * bytes, which is 576 pixels. N5OutputStream collects up to rowCount rows before sending them with
 * GraphicPrinter.sendBitmap. connect, disconnect and checkError do nothing. Closing the stream
 * sends the last partial band and then closes the printer session.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;
import android.util.Log;

import com.rensalix.printer.GraphicPrinter;
import com.rensalix.printer.PrinterSession;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.PrintersManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class N5Transport extends TransportBase {
	
	public N5Transport(String name, String uri, Context context) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		return new N5OutputStream();
	}

	@Override
	public void connect() throws Exception {
		
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

	@Override
	public void disconnect() throws Exception {
		
	}

	/**
	 * Prefers the external files directory, falls back to the internal one, and returns null if
	 * neither is available.
	 */
	public static String getOutputDir() {
		File dir = StorageUtils.getExternalFilesDir(PrintersManager.context, "n5_test");
		
		if (dir == null) {
			Log.d("TAG", "!!! no ext dir");
			dir = StorageUtils.getFilesDir(PrintersManager.context, "n5_test");
			if (dir == null) {
				Log.d("TAG", "!!! no int dir");
			}
		}
		if (dir != null) {
			return dir.getAbsolutePath();
		}
		return null;
	}

	static public class BitWriter {
		// Sets or clears one pixel in a 1-bit bitmap that is 576 pixels wide
		static public void setBit(byte[] b, int col, int row, byte bit) {
			// row*576/8 equals row*72; for col 10, row 2 this gives byte 145 and mask 0x20, the
			// third bit from the top.
			int nbyte = row * 576 / 8 + col / 8;
			byte mask = (byte) ((1 << (7 - (col % 8))));
			if (bit == 0) {
				b[nbyte] &= ~mask;
			} else {
				b[nbyte] |= mask;
			}
		}
	}
	
	private class N5OutputStream extends OutputStream {
		private int rowCount = 255;
		/**
		 * 255 rows of 72 bytes make 18360 bytes.
		 */
		private int bufferSize = rowCount * 72;
		byte[] buffer = null;
		int pos = 0;
		int nbytes = 0;
		File file = null;
		FileOutputStream fos = null;
		ArrayList<Byte> byteList = null;

		public N5OutputStream() {
			log("TAG", "!!! Transport N5: N5 Stream creating. File = " + (null != file));
			boolean allocated = false;

			// Halve the number of rows until the buffer fits in memory
			while (!allocated) {
				try {
					buffer = new byte[bufferSize];
					allocated = true;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (!allocated) {
					if (rowCount == 1) {
						log("TAG", "!!! Transport N5: not enough memory for buffer ");
						throw (new OutOfMemoryError("Not enough memory for print buffer"));
					} else {
						// The row count halves through 255, 127, 63, 31, 15, 7, 3, 1; a failure at
						// one row throws.
						rowCount /= 2;
						if (rowCount < 1) rowCount = 1;
						bufferSize = rowCount * 72;
					}
				}
			}

			log("TAG", "!!! Transport N5: ROWS_COUNT = " + rowCount + "(of " + 255 + "), MAX_COLS = " + 576);
			clearBuffer();

			nbytes = 0;
		}

		private void clearBuffer() {
			pos = 0;
			for (int i = 0; i < bufferSize; i++) {
				buffer[i] = 0;
			}
		}

		@Override
		public void close() throws IOException {
			flush();

			log("TAG", "!!! Transport N5: N5 Stream close nbytes = " + nbytes);

			PrinterSession.close();

			super.close();
		}

		@Override
		public void flush() throws IOException {

			super.flush();

			if (pos != 0) {
				int rows = rowCount;
				// A partial band is rounded up to whole rows. pos 100 is 1 row plus 28 bytes, so 2
				// rows and 144 bytes are sent, with the tail zero from clearBuffer.
				if (pos < bufferSize) {
					rows = pos/72 + ((pos % 72 > 0)?1:0);
				}
				GraphicPrinter.sendBitmap(rows, 576, Arrays.copyOf(buffer, rows * 72));
				log("TAG", "!!! flush rows " + buffer.length);
				
				clearBuffer();
			}

			log("TAG", "!!! Transport N5: N5 Stream flush nbytes = " + nbytes);
		}

		@Override
		public void write(int oneByte) throws IOException {
			// A full buffer is flushed at once, which resets pos to 0 before the next write.
			buffer[pos++] = (byte) oneByte;
			nbytes++;
			
			if (pos == bufferSize) {
				flush();
			}
		}
		
	}
	
	// Logging is disabled
	public static void log(String tag, String text) {
	}
}
