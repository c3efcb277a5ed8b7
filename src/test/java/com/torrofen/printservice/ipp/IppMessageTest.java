/*
 * Checks IppMessage against byte sequences built by hand with DataOutputStream. One test encodes a
 * Print-Job request and compares it byte for byte. The other decodes a response with two attribute
 * groups and an additional value, then flattens the attributes to name=value pairs for one
 * comparison.
 */
package com.torrofen.printservice.ipp;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * IPP/1.1 encoding of requests and decoding of responses (RFC 8010).
 */
public class IppMessageTest {

	/**
	 * Writes one attribute as a tag byte, a two-byte name length, the name, a two-byte value
	 * length and the value; writeBytes keeps the low byte of each char, which suits ASCII names.
	 */
	private static void attribute(DataOutputStream out, int tag, String name, byte[] value) throws IOException {
		out.writeByte(tag);
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeShort(value.length);
		out.write(value);
	}

	@Test
	public void requestEncodesHeaderAndOperationAttributes() throws IOException {
		// The request id is not set here, so the expected bytes copy whatever value the message
		// holds.
		IppMessage request = new IppMessage(IppMessage.OPERATION_PRINT_JOB);
		request.attributes.add(new IppAttribute((byte) 0x47, "attributes-charset", "utf-8"));
		request.attributes.add(new IppAttribute((byte) 0x21, "copies", "2"));
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		request.write(encoded);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		// 0x0101 is version 1.1 and 0x0002 is the Print-Job operation.
		out.writeShort(0x0101);
		out.writeShort(0x0002);
		out.writeInt(request.requestId);
		// 0x01 opens the operation-attributes group and 0x03 at the end closes the attribute list.
		out.writeByte(0x01);
		attribute(out, 0x47, "attributes-charset", "utf-8".getBytes(StandardCharsets.UTF_8));
		// The integer tag 0x21 turns the string "2" into a four-byte big-endian value.
		attribute(out, 0x21, "copies", new byte[] { 0, 0, 0, 2 });
		out.writeByte(0x03);
		assertArrayEquals(expected.toByteArray(), encoded.toByteArray());
	}

	@Test
	public void responseReadsEveryGroupAndAdditionalValues() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0101);
		// The status code takes the place of the operation id in a response.
		out.writeShort(0x0400); // client-error-bad-request
		out.writeInt(7);
		out.writeByte(0x01);
		attribute(out, 0x47, "attributes-charset", "utf-8".getBytes(StandardCharsets.UTF_8));
		// 0x04 opens the printer-attributes group, so the parser must read past a second group
		// tag.
		out.writeByte(0x04);
		attribute(out, 0x23, "printer-state", new byte[] { 0, 0, 0, 5 });
		// A boolean is one byte, and 0 is read as false.
		attribute(out, 0x22, "printer-is-accepting-jobs", new byte[] { 0 });
		attribute(out, 0x49, "document-format-supported", "image/urf".getBytes(StandardCharsets.UTF_8));
		// An empty name marks an additional value of the previous attribute, and read reports it
		// under that attribute's name.
		attribute(out, 0x49, "", "application/pdf".getBytes(StandardCharsets.UTF_8));
		out.writeByte(0x03);
		// Bytes after the end tag are document data and must not be read as attributes.
		out.write("trailing document data".getBytes(StandardCharsets.UTF_8));

		IppMessage response = IppMessage.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(0x0400, response.statusCode);
		assertEquals(7, response.requestId);
		StringBuilder attributes = new StringBuilder();
		for (IppAttribute attribute : response.attributes) {
			attributes.append(attribute.name).append('=').append(attribute.value).append(';');
		}
		// An enum is reported as its number, a boolean as true or false, and each value of a
		// multi-valued attribute as its own entry.
		assertEquals("attributes-charset=utf-8;printer-state=5;printer-is-accepting-jobs=false;"
				+ "document-format-supported=image/urf;document-format-supported=application/pdf;", attributes.toString());
	}
}
