/*
 * Wraps another output stream, passing every write, flush and close straight through to it, and
 * keeps a public running total of the bytes given to the write calls.
 */
package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    OutputStream out;
    /**
     * Raised only after the wrapped write returns, so a write that throws adds nothing; being an
     * int, it wraps negative past Integer.MAX_VALUE bytes.
     */
    public int bytesWritten;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
        bytesWritten = 0;
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        bytesWritten++;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        bytesWritten += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Adds count, not buffer.length, because only that slice of the buffer is written.
        out.write(buffer, offset, count);
        bytesWritten += count;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
