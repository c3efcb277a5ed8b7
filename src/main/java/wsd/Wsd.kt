package wsd

/** Web Services for Devices discovery: what names a printer it found. */
object Wsd {
    data class WsdToken(val name: String, val serial: String)
}
