package com.torrofen.printservice.snmp;

/**
 * A variable binding: the SEQUENCE of an OID and its value.
 */
public class SnmpVarBind extends SnmpSequence {

	public SnmpVarBind(SnmpOid oid, SnmpObject value) {
		addElement(oid);
		addElement(value);
	}

}
