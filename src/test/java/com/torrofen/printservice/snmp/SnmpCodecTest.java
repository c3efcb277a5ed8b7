/*
 * Builds SNMP values, encodes them with BER, compares the bytes with hand-checked arrays and
 * decodes them back with BerDecoder. It covers a GET request message, a long-form length, a
 * multi-octet OID arc, unsigned and signed integers, and input the decoder or SnmpMessage must
 * refuse with IOException.
 */
package com.torrofen.printservice.snmp;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * BER encoding and decoding of the SNMP messages discovery sends and reads.
 */
public class SnmpCodecTest {

	/**
	 * Casts each int to byte, so expected arrays can list octets above 0x7F such as 0xA0 or 0xFF.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void getRequestEncodesToStandardBytesAndDecodesBack() throws IOException {
		SnmpSequence bindings = new SnmpSequence();
		bindings.addElement(new SnmpVarBind(new SnmpOid("1.3.6.1.2.1.1.5.0"), new SnmpNull()));
		byte[] encoded = new SnmpMessage(0, "public", new SnmpPdu((byte) 0xA0, 1, 0, 0, bindings)).encode();
		// The outer length 0x26 = 38 is version 3 + community 8 + PDU 27 octets. The PDU's 0x19 =
		// 25 is three 3-octet integers plus the 16-octet binding list. Arcs 1.3 pack into the
		// single octet 0x2B = 40*1 + 3.
		assertArrayEquals(bytes(0x30, 0x26, 0x02, 0x01, 0x00, 0x04, 0x06, 'p', 'u', 'b', 'l', 'i', 'c',
				0xA0, 0x19, 0x02, 0x01, 0x01, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00,
				0x30, 0x0E, 0x30, 0x0C, 0x06, 0x08, 0x2B, 0x06, 0x01, 0x02, 0x01, 0x01, 0x05, 0x00, 0x05, 0x00), encoded);

		SnmpMessage decoded = new SnmpMessage(BerDecoder.decode(encoded, 0).value);
		assertEquals("public", decoded.getCommunity());
		assertEquals((byte) 0xA0, decoded.getPdu().getType());
		assertEquals(1, decoded.getPdu().getRequestId());
		SnmpSequence binding = (SnmpSequence) decoded.getPdu().getVarBindList().getElementAt(0);
		assertEquals("1.3.6.1.2.1.1.5.0", binding.getElementAt(0).toString());
		assertEquals("null", binding.getElementAt(1).toString());
	}

	@Test
	public void longContentsUseLongFormLength() throws IOException {
		byte[] value = new byte[200];
		Arrays.fill(value, (byte) 'x');
		byte[] encoded = new SnmpOctetString(SnmpOctetString.OCTET_STRING, value).encode();
		// 200 exceeds 127, so the length uses the long form: 0x81 says one length octet follows,
		// and that octet holds 200.
		assertArrayEquals(bytes(0x04, 0x81, 200), Arrays.copyOf(encoded, 3));
		assertArrayEquals(value, ((SnmpOctetString) BerDecoder.decode(encoded, 0).value).getBytes());
	}

	@Test
	public void oidArcsAbove127TakeSeveralOctets() throws IOException {
		byte[] encoded = new SnmpOid("1.3.6.1.4.1.2699.1").encode();
		// 2699 = 21*128 + 11, so it becomes 0x95 (21 with the continuation bit 0x80 set) followed
		// by 0x0B.
		assertArrayEquals(bytes(0x06, 0x08, 0x2B, 0x06, 0x01, 0x04, 0x01, 0x95, 0x0B, 0x01), encoded);
		assertEquals("1.3.6.1.4.1.2699.1", BerDecoder.decode(encoded, 0).value.toString());
	}

	@Test
	public void unsignedCountersNeverReadNegative() throws IOException {
		byte[] counter = new SnmpInteger((byte) 0x41, 0xFFFFFFFFL).encode();
		// A leading 0x00 stops the top bit of 0xFFFFFFFF from reading as a sign, so this takes
		// five content octets.
		assertArrayEquals(bytes(0x41, 0x05, 0x00, 0xFF, 0xFF, 0xFF, 0xFF), counter);
		assertEquals("4294967295", BerDecoder.decode(counter, 0).value.toString());
		byte[] minusOne = new SnmpInteger(-1).encode();
		assertArrayEquals(bytes(0x02, 0x01, 0xFF), minusOne);
		assertEquals("-1", BerDecoder.decode(minusOne, 0).value.toString());
	}

	@Test
	public void malformedPacketsAreRefused() {
		byte[] truncated = bytes(0x30, 0x26, 0x02, 0x01, 0x00);
		// as in a receive buffer, where zeros follow the datagram
		byte[] indefiniteLength = Arrays.copyOf(bytes(0x30, 0x80, 0x02, 0x02, 0x00, 0x01), 2048);
		// The first packet claims 0x26 content octets but holds three. The second uses the
		// indefinite length octet 0x80. Both must throw.
		for (byte[] packet : new byte[][] { truncated, indefiniteLength }) {
			try {
				BerDecoder.decode(packet, 0);
				fail(Arrays.toString(packet));
			} catch (IOException expected) {
			}
		}
		// Decoding this input succeeds, so the IOException has to come from the SnmpMessage
		// constructor.
		try {
			// a well-formed SEQUENCE holding only an INTEGER
			new SnmpMessage(BerDecoder.decode(bytes(0x30, 0x03, 0x02, 0x01, 0x00), 0).value);
			fail();
		} catch (IOException expected) {
		}
	}
}
