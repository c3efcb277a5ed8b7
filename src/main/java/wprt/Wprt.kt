package wprt

/** Printing over HTTP (the engine's WPRT transport): the port and the path of the print service. */
object Wprt {
    data class WprtEndpoint(val port: Int, val path: String)
}
