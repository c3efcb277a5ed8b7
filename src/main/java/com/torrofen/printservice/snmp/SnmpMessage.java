/*
 * Builds an SNMP message for sending from its parts, or checks a decoded SEQUENCE for the version,
 * community and PDU shape and wraps it, so that getCommunity and getPdu reach the parts directly.
 */
package com.torrofen.printservice.snmp;

import java.io.IOException;

/**
 * An SNMP message: the SEQUENCE of version (0 for SNMPv1), community and PDU.
 */
public class SnmpMessage extends SnmpSequence {

	private final String community;
	private final SnmpPdu pdu;

	public SnmpMessage(int version, String community, SnmpPdu pdu) {
		this.community = community;
		this.pdu = pdu;
		addElement(new SnmpInteger(version));
		addElement(new SnmpOctetString(community));
		addElement(pdu);
	}

	/**
	 * Reads a message from the value BerDecoder decoded from a datagram.
	 */
	public SnmpMessage(SnmpObject decoded) throws IOException {
		if (!(decoded instanceof SnmpSequence) || decoded.getTag() != SEQUENCE) {
			throw new IOException("Not an SNMP message");
		}
		SnmpSequence message = (SnmpSequence) decoded;
		// The version element is only checked for its type, never compared with a value.
		if (message.size() != 3 || !(message.getElementAt(0) instanceof SnmpInteger)
				|| !(message.getElementAt(1) instanceof SnmpOctetString) || !(message.getElementAt(2) instanceof SnmpPdu)) {
			throw new IOException("Malformed SNMP message");
		}
		community = message.getElementAt(1).toString();
		pdu = (SnmpPdu) message.getElementAt(2);
		// The decoded elements are added again, so encode reproduces the received message.
		addElement(message.getElementAt(0));
		addElement(message.getElementAt(1));
		addElement(pdu);
	}

	public String getCommunity() {
		return community;
	}

	public SnmpPdu getPdu() {
		return pdu;
	}

}
