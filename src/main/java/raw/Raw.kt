package raw

/** RAW (JetDirect): the port (9100). */
object Raw {
    data class RawEndpoint(val port: Int)
}
