package com.torrofen.printservice.snmp;

import java.nio.charset.StandardCharsets;

/**
 * OCTET STRING (tag 0x04), and IpAddress (0x40) and Opaque (0x44), which carry octets too.
 */
public class SnmpOctetString extends SnmpObject {

	public static final byte OCTET_STRING = 0x04;
	public static final byte IP_ADDRESS = 0x40;

	private final byte[] value;

	public SnmpOctetString(String value) {
		this(OCTET_STRING, value.getBytes(StandardCharsets.ISO_8859_1));
	}

	public SnmpOctetString(byte tag, byte[] value) {
		super(tag);
		this.value = value;
	}

	public byte[] getBytes() {
		return value;
	}

	@Override
	protected byte[] encodeContents() {
		return value;
	}

	/**
	 * One char per octet (ISO 8859-1), so binary values such as a MAC address keep every octet as
	 * a char from 0 to 255. An IpAddress reads as dotted decimal.
	 */
	@Override
	public String toString() {
		if (tag == IP_ADDRESS && value.length == 4) {
			return (value[0] & 0xff) + "." + (value[1] & 0xff) + "." + (value[2] & 0xff) + "." + (value[3] & 0xff);
		}
		return new String(value, StandardCharsets.ISO_8859_1);
	}

}
