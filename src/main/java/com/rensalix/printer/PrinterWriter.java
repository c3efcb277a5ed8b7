/*
 * Holds one shared ISO-8859-1 writer over a PrinterOutputStream, which encodes and buffers text
 * until flush passes it to the printer.
 */
package com.rensalix.printer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class PrinterWriter {
    private static PrinterOutputStream stream = new PrinterOutputStream();
    public static OutputStreamWriter writer = new OutputStreamWriter(stream, Charset.forName("ISO-8859-1"));

    public static void flush() throws IOException {
        writer.flush();
    }
}
