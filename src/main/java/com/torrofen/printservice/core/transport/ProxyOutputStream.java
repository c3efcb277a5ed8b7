/*
 * Buffers outgoing print data in 4096-byte blocks and sends each block over the raw socket of its
 * owning ProxySocket. Writes fill the buffer and flush whenever it is full. flush first drains
 * pending input with a short timeout and then restores the configured timeout. It then writes a
 * header and the block and checks the reply byte by byte against the header with two zero bytes
 * between. close only flushes and leaves closing the socket to the owner.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

class ProxyOutputStream extends OutputStream {
	
	/**
	 * One block; a single flush sends at most 4096 bytes.
	 */
	private byte[] buffer = new byte[4096];
	private int count;
	
	final ProxySocket owner;
	
	ProxyOutputStream(ProxySocket owner) {
		this.owner = owner;
	}

	@Override
	public void write(int oneByte) throws IOException {
		buffer[count++] = (byte) oneByte;
		if (count >= buffer.length) {
			flush();
		}
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count)
			throws IOException {
		while (count > 0) {
			// Copies no more than the free space left in the block, so a 10000-byte write into an
			// empty buffer sends two full 4096-byte blocks and leaves 1808 bytes buffered.
			int write = this.buffer.length - this.count;
			if (write > count) {
				write = count;
			}
			System.arraycopy(buffer, offset, this.buffer, this.count, write);
			count -= write;
			offset += write;
			this.count += write;
			if (this.count >= this.buffer.length) {
				flush();
			}
		}
	}
	
	@Override
	public void flush() throws IOException {
		if (count == 0) {
			return;
		}
		// discard any pending input before sending the next block
		owner.socket.setSoTimeout(100);
		int r = 0;
		try {
			while ((r = owner.socketIn.read()) != -1);
		} catch (SocketTimeoutException e) {
		}
		// Reaching end of stream while draining means the peer closed the connection, so the block
		// is not sent.
		if (r == -1) {
			throw new IOException();
		}
		owner.socket.setSoTimeout(PrintersManager.getConfig().getInt("timeout_tpl"));
		byte[] header = new byte[] {};
		owner.socketOut.write(header);
		owner.socketOut.write(buffer, 0, count);
		owner.socketOut.flush();
		if (owner.socketIn.read() != (header[0] & 0xFF)) {
			throw new IOException();
		}
		if (owner.socketIn.read() != (header[1] & 0xFF)) {
			throw new IOException();
		}
		if (owner.socketIn.read() != 0x00) {
			throw new IOException();
		}
		if (owner.socketIn.read() != 0x00) {
			throw new IOException();
		}
		for (int i = 0; i < 4; i++) {
			if (owner.socketIn.read() != (header[i + 2] & 0xFF)) {
				throw new IOException();
			}
		}
		// The buffer is reset only after the whole reply has matched; after any mismatch the block
		// stays buffered.
		count = 0;
	}
	
	@Override
	public void close() throws IOException {
		flush();
	}

}
