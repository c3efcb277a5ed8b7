package snmp

/** SNMP discovery: what names a printer it found (the service the engine names it by). */
object Snmp {
    data class SnmpToken(val serviceName: String, val printerName: String?)
}
