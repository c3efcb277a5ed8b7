package com.rensalix.printer;

import com.rensalix.n5.N5Registry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class PrinterOutputStream extends OutputStream {
    @Override
    public void write(int ascii) throws IOException {
        if (!N5Registry.getServiceConnection().isBound()) {
            throw(new IOException());
        }

        byte[] data = new byte[1];
        data[0] = (byte)ascii;

        // Pass data to printer
        N5Registry.getMessageSender().sendPrintData(data);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (!N5Registry.getServiceConnection().isBound()) {
            throw(new IOException());
        }

        // Pass data to printer
        N5Registry.getMessageSender().sendPrintData(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (!N5Registry.getServiceConnection().isBound()) {
            throw(new IOException());
        }

        // Check our bounds before copying the range
        if (offset < 0 || count < 0 || buffer.length < offset + count) {
            throw(new IndexOutOfBoundsException());
        }

        // Create a copy containing the range being written
        byte[] copy = Arrays.copyOfRange(buffer, offset, offset + count);

        // Pass data to printer
        N5Registry.getMessageSender().sendPrintData(copy);
    }
}
