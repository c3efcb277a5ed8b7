package bjnp

/** Canon BJNP: the printer's MAC address, and the port it takes jobs on (8611). */
object Bjnp {
    data class BjnpTokenWithMac(val mac: String)

    data class BjnpEndpoint(val port: Int)
}
