package ipp

/** IPP: the port (631) and the path of the print service. */
object Ipp {
    data class IppEndpoint(val port: Int, val path: String)
}
