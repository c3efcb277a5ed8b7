package mdnssd

/** Multicast DNS service discovery (Bonjour): what names a printer it found. */
object Mdnssd {
    data class MdnssdToken(val serverName: String, val serviceName: String)
}
