package lpd

/** LPD: the port (515) and the queue. */
object Lpd {
    data class LpdEndpoint(val port: Int, val path: String)
}
