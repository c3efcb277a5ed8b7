package netusb

/** A USB printer shared over the network by a USB device server. */
object NetUsb {
    data class NetUsbToken(val serial: String, val uvid: Int, val upid: Int, val ipp: Boolean)

    data class NetUsbEndpoint(
        val port: Int, val uvid: Int, val upid: Int, val ipp: Boolean,
        val nn: Int, val `in`: Int, val it: Int, val eon: Int, val ein: Int
    )
}
