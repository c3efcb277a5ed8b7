package com.torrofen.printservice.snmp;

import java.io.IOException;

/**
 * A protocol data unit: its tag gives the operation (0xA0 GetRequest, 0xA1 GetNextRequest, 0xA2
 * Response, 0xA3 SetRequest), followed by request id, error status, error index and the variable
 * binding list.
 */
public class SnmpPdu extends SnmpSequence {

	private final int requestId;
	private final SnmpSequence varBindList;

	public SnmpPdu(byte type, int requestId, int errorStatus, int errorIndex, SnmpSequence varBindList) {
		super(type);
		this.requestId = requestId;
		this.varBindList = varBindList;
		addElement(new SnmpInteger(requestId));
		addElement(new SnmpInteger(errorStatus));
		addElement(new SnmpInteger(errorIndex));
		addElement(varBindList);
	}

	/**
	 * Builds a PDU from the values BerDecoder read inside a PDU tag.
	 */
	static SnmpPdu fromElements(byte type, SnmpSequence elements) throws IOException {
		if (elements.size() != 4 || !(elements.getElementAt(0) instanceof SnmpInteger)
				|| !(elements.getElementAt(1) instanceof SnmpInteger) || !(elements.getElementAt(2) instanceof SnmpInteger)
				|| !(elements.getElementAt(3) instanceof SnmpSequence)) {
			throw new IOException("Malformed PDU");
		}
		return new SnmpPdu(type, ((SnmpInteger) elements.getElementAt(0)).intValue(),
				((SnmpInteger) elements.getElementAt(1)).intValue(), ((SnmpInteger) elements.getElementAt(2)).intValue(),
				(SnmpSequence) elements.getElementAt(3));
	}

	public byte getType() {
		return tag;
	}

	public int getRequestId() {
		return requestId;
	}

	public SnmpSequence getVarBindList() {
		return varBindList;
	}

}
