package com.rensalix.printer;

import com.rensalix.n5.N5Registry;

import java.io.IOException;

public class PrinterSession {
	
	/**
	 * Call to end the printer operation.
	 * Use this call to signal the end of a print job to the printer.
	 */
	public static void close() {
		// Ensure we have written all pending characters
		try {                   
			PrinterWriter.flush();
		} catch (IOException e) {}
		// Signal end-of-job to printer
		N5Registry.getMessageSender().sendEndOfJob();
	}
}
