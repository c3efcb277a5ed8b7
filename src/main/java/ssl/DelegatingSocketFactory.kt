/*
 * Wraps another SSL socket factory. Every createSocket overload asks the delegate for a socket and
 * passes it through withTls12, while cipher suite queries go straight to the delegate.
 */
package ssl

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * An SSL socket factory that makes its sockets with the one it wraps and turns TLS 1.2 on in each,
 * where the platform supports it and leaves it off (Android before 5.0).
 */
class DelegatingSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = withTls12(delegate.createSocket())

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        withTls12(delegate.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = withTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        withTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = withTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        withTls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun withTls12(socket: Socket) = socket.apply {
        // A socket that is not an SSLSocket, or does not support TLS 1.2, is returned unchanged,
        // since enabling an unsupported protocol throws IllegalArgumentException.
        if (this is SSLSocket && "TLSv1.2" in supportedProtocols) {
            // Appending keeps the protocols already enabled, and distinct prevents a duplicate:
            // [TLSv1] becomes [TLSv1, TLSv1.2], and [TLSv1.2] stays as it is.
            enabledProtocols = (enabledProtocols + "TLSv1.2").distinct().toTypedArray()
        }
    }
}
