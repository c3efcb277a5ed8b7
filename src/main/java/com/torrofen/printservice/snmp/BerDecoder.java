/*
 * Turns BER bytes into SnmpObject trees. decode reads one tag and a definite length. For a
 * constructed value it recurses over the contents, with each child bounded by its parent's end.
 * For a primitive value it copies the contents into the SnmpObject subclass chosen by the tag. The
 * returned end lets both the recursion and callers step to the next value.
 */
package com.torrofen.printservice.snmp;

import java.io.IOException;

/**
 * Reads BER (definite length) encoded SNMP values.
 */
public class BerDecoder {

	/**
	 * One decoded value and where its encoding ends.
	 */
	public static class Tlv {
		public final byte tag;
		/**
		 * Index just past this value's contents, where the next sibling starts.
		 */
		public final int end;
		public final SnmpObject value;

		Tlv(byte tag, int end, SnmpObject value) {
			this.tag = tag;
			this.end = end;
			this.value = value;
		}
	}

	/**
	 * Decodes the value that starts at offset; anything after its end is ignored, so a whole
	 * receive buffer can be passed.
	 */
	public static Tlv decode(byte[] data, int offset) throws IOException {
		return decode(data, offset, data.length);
	}

	/**
	 * limit is the end of the enclosing value, so a child whose length runs past its parent is
	 * rejected as truncated.
	 */
	private static Tlv decode(byte[] data, int offset, int limit) throws IOException {
		// At least the tag and one length octet must fit.
		if (offset + 2 > limit) {
			throw new IOException("Truncated BER value");
		}
		byte tag = data[offset];
		if ((tag & 0x1f) == 0x1f) {
			throw new IOException("Multi-octet tags are not used by SNMP");
		}
		int position = offset + 1;
		int length = data[position++] & 0xff;
		if (length == 0x80) {
			throw new IOException("Indefinite length is not allowed in SNMP");
		}
		// Long form: the low seven bits count the length octets, so 0x82 0x01 0x00 gives 256.
		if (length > 0x80) {
			int count = length & 0x7f;
			if (count > 4 || position + count > limit) {
				throw new IOException("Bad BER length");
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | (data[position++] & 0xff);
			}
			// Four length octets with the top bit set overflow into a negative int.
			if (length < 0) {
				throw new IOException("Bad BER length");
			}
		}
		int end = position + length;
		// Compared with the room left rather than as position + length, a sum that a large length
		// could overflow.
		if (length > limit - position) {
			throw new IOException("Truncated BER value");
		}

		SnmpObject value;
		if ((tag & 0x20) != 0) {
			// constructed: SEQUENCE or a PDU
			SnmpSequence elements = new SnmpSequence();
			int elementOffset = position;
			while (elementOffset < end) {
				Tlv element = decode(data, elementOffset, end);
				elements.addElement(element.value);
				elementOffset = element.end;
			}
			int tagValue = tag & 0xff;
			if (tagValue == (SnmpSequence.SEQUENCE & 0xff)) {
				value = elements;
			} else if (tagValue >= 0xa0 && tagValue <= 0xa8 && tagValue != 0xa4) {
				value = SnmpPdu.fromElements(tag, elements);
			} else {
				// A sequence that keeps the original tag, so encoding it again writes the same
				// tag.
				SnmpSequence other = new SnmpSequence(tag);
				for (int i = 0; i < elements.size(); i++) {
					other.addElement(elements.getElementAt(i));
				}
				value = other;
			}
		} else {
			byte[] contents = new byte[length];
			System.arraycopy(data, position, contents, 0, length);
			switch (tag & 0xff) {
				case 0x02:
					value = new SnmpInteger(tag, readInteger(contents, true));
					break;
				case 0x41: // Counter32
				case 0x42: // Gauge32
				case 0x43: // TimeTicks
				case 0x46: // Counter64
					value = new SnmpInteger(tag, readInteger(contents, false));
					break;
				case 0x05:
				case 0x80: // noSuchObject
				case 0x81: // noSuchInstance
				case 0x82: // endOfMibView
					value = new SnmpNull(tag);
					break;
				case 0x06:
					value = new SnmpOid(contents);
					break;
				default:
					// OCTET STRING, IpAddress, Opaque and anything else keep their octets
					value = new SnmpOctetString(tag, contents);
					break;
			}
		}
		return new Tlv(tag, end, value);
	}

	/**
	 * Big-endian, two's complement when signed, plain otherwise. Nine octets are allowed only with
	 * a leading zero, the padding an unsigned 64-bit value with its top bit set carries. Example:
	 * contents {0xFF} start from -1 when signed and give -1, or give 255 unsigned.
	 */
	private static long readInteger(byte[] contents, boolean signed) throws IOException {
		if (contents.length == 0 || contents.length > 9 || (contents.length == 9 && contents[0] != 0)) {
			throw new IOException("Bad BER integer");
		}
		long value = signed && (contents[0] & 0x80) != 0 ? -1 : 0;
		for (byte b : contents) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

}
