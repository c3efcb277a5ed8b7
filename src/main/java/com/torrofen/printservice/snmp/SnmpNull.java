package com.torrofen.printservice.snmp;

/**
 * NULL (tag 0x05), the value of every variable binding in a request. Agents also answer with the
 * SNMPv2 exceptions noSuchObject (0x80), noSuchInstance (0x81) and endOfMibView (0x82), which have
 * no contents either and read the same.
 */
public class SnmpNull extends SnmpObject {

	public static final byte NULL = 0x05;

	public SnmpNull() {
		this(NULL);
	}

	public SnmpNull(byte tag) {
		super(tag);
	}

	@Override
	protected byte[] encodeContents() {
		return new byte[0];
	}

	/**
	 * "null", which discovery takes as "no value".
	 */
	@Override
	public String toString() {
		return "null";
	}

}
