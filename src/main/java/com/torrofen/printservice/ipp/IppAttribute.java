package com.torrofen.printservice.ipp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One IPP attribute with a single value, as encoded in RFC 8010: value tag, name length, name,
 * value length, value. Text values are UTF-8, integer and enum values (tags 0x21, 0x23) are kept as
 * decimal text and boolean values (tag 0x22) as "true" or "false".
 */
public class IppAttribute {
	public byte tag;
	public String name;
	public String value;

	public IppAttribute(byte tag, String name, String value) {
		this.tag = tag;
		this.name = name;
		this.value = value;
	}

	void write(DataOutputStream out) throws IOException {
		byte[] nameBytes = name.getBytes("UTF-8");
		byte[] valueBytes;
		if (tag == 0x21 || tag == 0x23) {
			int v = Integer.parseInt(value);
			valueBytes = new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
		} else if (tag == 0x22) {
			valueBytes = new byte[] { (byte) ("true".equals(value) ? 1 : 0) };
		} else {
			valueBytes = value.getBytes("UTF-8");
		}
		out.writeByte(tag);
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(valueBytes.length);
		out.write(valueBytes);
	}

	/**
	 * Reads the rest of an attribute whose value tag was already read. An empty name marks an
	 * additional value of the attribute before it, and previous supplies that name.
	 */
	static IppAttribute read(byte tag, DataInputStream in, IppAttribute previous) throws IOException {
		byte[] nameBytes = new byte[in.readUnsignedShort()];
		in.readFully(nameBytes);
		byte[] valueBytes = new byte[in.readUnsignedShort()];
		in.readFully(valueBytes);
		String name = nameBytes.length == 0 && previous != null ? previous.name : new String(nameBytes, "UTF-8");
		String value;
		if ((tag == 0x21 || tag == 0x23) && valueBytes.length == 4) {
			value = String.valueOf(((valueBytes[0] & 0xFF) << 24) | ((valueBytes[1] & 0xFF) << 16)
					| ((valueBytes[2] & 0xFF) << 8) | (valueBytes[3] & 0xFF));
		} else if (tag == 0x22 && valueBytes.length == 1) {
			value = valueBytes[0] != 0 ? "true" : "false";
		} else {
			value = new String(valueBytes, "UTF-8");
		}
		return new IppAttribute(tag, name, value);
	}

}
