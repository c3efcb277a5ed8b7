package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;

/**
 * A value of an SNMP message in its BER form: a tag, a length and the contents. toString gives the
 * value as text, which is how discovery reads replies.
 */
public abstract class SnmpObject {

	protected final byte tag;

	protected SnmpObject(byte tag) {
		this.tag = tag;
	}

	public byte getTag() {
		return tag;
	}

	/**
	 * The contents octets, without tag and length.
	 */
	protected abstract byte[] encodeContents();

	/**
	 * The whole encoding: tag, definite length (short form below 128, long form above) and
	 * contents.
	 */
	public byte[] encode() {
		byte[] contents = encodeContents();
		ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
		out.write(tag);
		int length = contents.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = 0;
			for (int rest = length; rest > 0; rest >>>= 8) {
				count++;
			}
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				out.write((length >>> (8 * i)) & 0xff);
			}
		}
		out.write(contents, 0, contents.length);
		return out.toByteArray();
	}

}
