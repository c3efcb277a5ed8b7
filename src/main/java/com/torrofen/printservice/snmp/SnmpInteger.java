package com.torrofen.printservice.snmp;

/**
 * INTEGER (tag 0x02), and the unsigned application types that share its encoding: Counter32
 * (0x41), Gauge32 (0x42), TimeTicks (0x43) and Counter64 (0x46).
 */
public class SnmpInteger extends SnmpObject {

	public static final byte INTEGER = 0x02;

	private final long value;

	public SnmpInteger(long value) {
		this(INTEGER, value);
	}

	public SnmpInteger(byte tag, long value) {
		super(tag);
		this.value = value;
	}

	public int intValue() {
		return (int) value;
	}

	/**
	 * Two's complement in as few octets as hold the value. The unsigned types get a leading zero
	 * octet when their top bit is set, so they never read as negative.
	 */
	@Override
	protected byte[] encodeContents() {
		boolean unsigned = tag != INTEGER;
		int count = 8;
		while (count > 1) {
			int top = (int) (value >> (8 * (count - 1))) & 0xff;
			int next = (int) (value >> (8 * (count - 2))) & 0x80;
			if ((top == 0 && next == 0) || (!unsigned && top == 0xff && next != 0)) {
				count--;
			} else {
				break;
			}
		}
		boolean pad = unsigned && ((value >> (8 * (count - 1))) & 0x80) != 0;
		byte[] contents = new byte[pad ? count + 1 : count];
		for (int i = 0; i < count; i++) {
			contents[contents.length - 1 - i] = (byte) (value >> (8 * i));
		}
		return contents;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

}
