/*
 * Holds child values in the order they were added and encodes them one after another as its
 * contents. SnmpPdu, SnmpMessage and SnmpVarBind build on it, and the protected constructor serves
 * other constructed tags.
 */
package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * SEQUENCE (tag 0x30): an ordered list of values, such as a variable binding list.
 */
public class SnmpSequence extends SnmpObject {

	public static final byte SEQUENCE = 0x30;

	private final Vector<SnmpObject> elements = new Vector<SnmpObject>();

	public SnmpSequence() {
		this(SEQUENCE);
	}

	protected SnmpSequence(byte tag) {
		super(tag);
	}

	public void addElement(SnmpObject element) {
		elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	public SnmpObject getElementAt(int index) {
		return elements.get(index);
	}

	@Override
	protected byte[] encodeContents() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SnmpObject element : elements) {
			// Each child is encoded whole, tag and length included, so nested sequences recurse.
			byte[] encoded = element.encode();
			out.write(encoded, 0, encoded.length);
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		// Vector's list text, such as "[a, b]".
		return elements.toString();
	}

}
