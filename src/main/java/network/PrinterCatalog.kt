package network

import android.app.Application
import android.net.Uri
import android.preference.PreferenceManager
import com.torrofen.printhand.PrintHand
import com.torrofen.printservice.PrinterCallback
import com.torrofen.printservice.PrintersManager
import com.torrofen.printservice.ResultCallback
import com.torrofen.printservice.core.Printer
import discovery.PrinterLoader

/**
 * The printers of the business print server the user signed in to (the account the cloud printers
 * screen keeps), as the print engine's business discovery (PrintersManager.businessSignIn) lists
 * them. The server is the one host.
 */
object PrinterCatalog {

    /** A print server: the address or access code signed in to (name), the user (serviceName), its host and port. */
    data class PrinterHost(val name: String, val serviceName: String, val ip: String, val port: Int)

    data class PrinterInfo(
        val host: PrinterHost, val id: String, val title: String, val stripes: Boolean, val color: Boolean,
        val duplex: Boolean, val bins: List<PrinterBin>, val paperFormats: List<PaperFormat>
    ) {
        data class PrinterBin(val id: String, val name: String, val isDefault: Boolean)

        data class PaperFormat(
            val id: String, val name: String, val width: Int, val height: Int, val marginLeft: Int, val marginTop: Int,
            val marginRight: Int, val marginBottom: Int, val isCustom: Boolean, val isDefault: Boolean
        )
    }

    /** The server of the account, server being its address or access code; none without an account. */
    suspend fun loadPrinters(app: Application, server: String): List<Any?> {
        val login = PreferenceManager.getDefaultSharedPreferences(app).getString("BusinessUsername", null)
        if (server.isEmpty() || login.isNullOrEmpty()) return emptyList()
        val uri = Uri.parse(if (server.contains("://")) server else "https://$server")
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "http") 80 else 443
        return listOf(PrinterHost(server, login, uri.host ?: server, port))
    }

    /** Signs in to the host with the account kept and lists its printers; throws when that fails. */
    suspend fun loadHostPrinters(host: PrinterHost): List<Any?> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
        val manager = PrintHand.printersManager
        val timeout = PrintersManager.getConfig().getInt("timeout_discover")
        val (printers, errors) = PrinterLoader.discover(timeout, { manager.stopDiscovery() }) { callback ->
            manager.businessSignIn(host.serviceName, prefs.getString("BusinessPassword", ""), host.name,
                prefs.getBoolean("BusinessUseSSL", false), object : PrinterCallback, ResultCallback by callback {
                    override fun onParameters(result: Map<*, *>?) {}

                    override fun onMessage(message: String?) {}
                })
        }
        return printers?.map { it as Printer }?.map { PrinterInfo(host, it.printerId, it.title, false, false, false, emptyList(), emptyList()) }
            ?: throw errors.first()
    }
}
