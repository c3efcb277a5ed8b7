package discovery

import android.app.Application
import android.net.Uri
import bjnp.Bjnp.BjnpEndpoint
import bjnp.Bjnp.BjnpTokenWithMac
import com.torrofen.printhand.PrintHand
import com.torrofen.printservice.Printer2
import com.torrofen.printservice.Result
import com.torrofen.printservice.ResultCallback
import com.torrofen.printservice.core.Printer
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP
import com.torrofen.printservice.core.transporttype.TransportTypeIPP
import com.torrofen.printservice.core.transporttype.TransportTypeLPD
import com.torrofen.printservice.core.transporttype.TransportTypeRAW
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT
import ipp.Ipp.IppEndpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lpd.Lpd.LpdEndpoint
import mdnssd.Mdnssd.MdnssdToken
import netusb.NetUsb.NetUsbEndpoint
import netusb.NetUsb.NetUsbToken
import raw.Raw.RawEndpoint
import snmp.Snmp.SnmpToken
import wprt.Wprt.WprtEndpoint
import wsd.Wsd.WsdToken
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The printers of the local network, as the print engine's discovery finds them
 * (PrintersManager.discoverNetworkPrinters), each with how it was found and the ports it takes
 * jobs on.
 */
object PrinterLoader {

    /** How long a stopped search may take to end; the Wi-Fi Direct search waits up to 2 s for its scan to stop. */
    private const val STOP_WAIT = 3000L

    data class PrinterItem(
        val mdnssdToken: MdnssdToken?, val snmpToken: SnmpToken?, val bjnpToken: BjnpTokenWithMac?,
        val wsdToken: WsdToken?, val netUsbToken: NetUsbToken?, val address: String,
        val lpdEndpoint: LpdEndpoint?, val rawEndpoint: RawEndpoint?, val ippEndpoint: IppEndpoint?,
        val bjnpEndpoint: BjnpEndpoint?, val wprtEndpoint: WprtEndpoint?, val netUsbEndpoint: NetUsbEndpoint?,
        val name: String, val host: String, val model: String,
        val cmd: String?, val urf: String?, val pdl: String?, val color: String?
    )

    /** printers is null when the search failed; errors holds what went wrong. */
    class LoadResult(val printers: List<PrinterItem>?, val errors: List<Throwable>)

    suspend fun load(app: Application, timeout: Int): LoadResult {
        val manager = PrintHand.printersManager
        val (printers, errors) = discover(timeout, { manager.stopDiscovery() }) { manager.discoverNetworkPrinters(it) }
        return LoadResult(printers?.map { itemOf(it as Printer) }, errors)
    }

    /**
     * Runs one of the engine's searches, started by start with the callback it reports to, until it
     * gives its result; after timeout ms it is stopped, and a search that gives no result once
     * stopped (a Wi-Fi Direct search stopped before it began) ends with what it found. Gives the
     * printers found, or null and the error when the search failed.
     */
    suspend fun discover(timeout: Int, stop: () -> Unit, start: (ResultCallback) -> Unit): Pair<List<Printer2>?, List<Throwable>> =
        withContext(Dispatchers.IO) {
            val found = ArrayList<Printer2>()
            var result: Result? = null
            val done = CountDownLatch(1)
            start(object : ResultCallback {
                override fun onStart() {}

                override fun onPrintersFound(printers: List<Printer2>) {
                    synchronized(found) {
                        found.clear()
                        found.addAll(printers)
                    }
                }

                override fun onResult(searched: Result) {
                    result = searched
                    done.countDown()
                }
            })
            if (!done.await(timeout.toLong(), TimeUnit.MILLISECONDS)) {
                stop()
                done.await(STOP_WAIT, TimeUnit.MILLISECONDS)
            }
            if (result == null || result == Result.OK || result == Result.CANCEL) {
                synchronized(found) { ArrayList(found) } to emptyList()
            } else {
                null to listOf(Exception(result?.type?.message ?: result.toString()))
            }
        }

    private fun itemOf(printer: Printer): PrinterItem {
        var lpd: LpdEndpoint? = null
        var raw: RawEndpoint? = null
        var ipp: IppEndpoint? = null
        var bjnp: BjnpEndpoint? = null
        var wprt: WprtEndpoint? = null
        for (transport in printer.listTransportTypes) {
            val uri = Uri.parse(transport.connectionString)
            val path = uri.path.orEmpty().trimStart('/')
            when (transport) {
                is TransportTypeLPD -> lpd = LpdEndpoint(uri.port, path)
                is TransportTypeRAW -> raw = RawEndpoint(uri.port)
                is TransportTypeIPP -> ipp = IppEndpoint(uri.port, transport.resource.orEmpty().trimStart('/'))
                is TransportTypeBJNP -> bjnp = BjnpEndpoint(uri.port)
                is TransportTypeWRPT -> wprt = WprtEndpoint(uri.port, path)
            }
        }
        val caps = printer.capabilities.orEmpty()
        val host = printer.owner?.name ?: printer.description
        val snmp = printer.id.firstOrNull { it.startsWith("snmp_") }?.let { SnmpToken(it, host) }
        return PrinterItem(null, snmp, null, null, null, printer.description, lpd, raw, ipp, bjnp, wprt, null,
            printer.title, host, printer.model, caps["usb_CMD"], caps["URF"], null, null)
    }
}
