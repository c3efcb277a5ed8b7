/*
 * Holds an OID as its arcs and converts between dotted text and BER contents octets; equality and
 * hashing go by the dotted text.
 */
package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OBJECT IDENTIFIER (tag 0x06), written and read in dotted form such as "1.3.6.1.2.1.1.5.0".
 */
public class SnmpOid extends SnmpObject {

	public static final byte OBJECT_IDENTIFIER = 0x06;

	private final long[] arcs;

	public SnmpOid(String oid) {
		super(OBJECT_IDENTIFIER);
		// A leading dot is dropped; an arc that isn't a number makes Long.parseLong throw
		// NumberFormatException.
		String[] parts = oid.startsWith(".") ? oid.substring(1).split("\\.") : oid.split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("OID needs at least two arcs: " + oid);
		}
		arcs = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			arcs[i] = Long.parseLong(parts[i]);
		}
	}

	/**
	 * Reads the contents octets: the first octet holds the first two arcs (40 * x + y), each later
	 * arc is base 128 with the top bit set on all octets but its last.
	 */
	SnmpOid(byte[] contents) throws IOException {
		super(OBJECT_IDENTIFIER);
		// One slot more than there are octets, because the first octet yields two arcs and each
		// later arc takes at least one octet.
		long[] values = new long[contents.length + 1];
		int count = 0;
		long value = 0;
		for (int i = 0; i < contents.length; i++) {
			value = (value << 7) | (contents[i] & 0x7f);
			if ((contents[i] & 0x80) == 0) {
				if (count == 0) {
					// Values below 80 split as 40 * x + y with x 0 or 1; anything larger gets
					// first arc 2. Example: 0x2B (43) gives 1.3.
					int first = value < 80 ? (int) (value / 40) : 2;
					values[count++] = first;
					values[count++] = value - 40L * first;
				} else {
					values[count++] = value;
				}
				value = 0;
			} else if (i == contents.length - 1) {
				throw new IOException("Truncated OID");
			}
		}
		if (count == 0) {
			throw new IOException("Empty OID");
		}
		arcs = new long[count];
		System.arraycopy(values, 0, arcs, 0, count);
	}

	@Override
	protected byte[] encodeContents() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, arcs[0] * 40 + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			writeArc(out, arcs[i]);
		}
		return out.toByteArray();
	}

	private static void writeArc(ByteArrayOutputStream out, long arc) {
		int count = 1;
		// Counts the seven-bit groups; 840 needs two and is written as 0x86 0x48.
		for (long rest = arc >>> 7; rest > 0; rest >>>= 7) {
			count++;
		}
		for (int i = count - 1; i > 0; i--) {
			out.write((int) (0x80 | ((arc >>> (7 * i)) & 0x7f)));
		}
		out.write((int) (arc & 0x7f));
	}

	@Override
	public boolean equals(Object o) {
		// Compares the dotted text, so an OID read from bytes equals one built from the same
		// string.
		return o instanceof SnmpOid && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < arcs.length; i++) {
			if (i > 0) {
				text.append('.');
			}
			text.append(arcs[i]);
		}
		return text.toString();
	}

}
