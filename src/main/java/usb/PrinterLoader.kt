/*
 * Runs the engine's USB discovery through discover and builds a UsbPrinterInfo for each printer
 * found by splitting its id and its connection string.
 */
package usb

import android.app.Application
import com.torrofen.printhand.PrintHand
import com.torrofen.printservice.core.Printer
import discovery.PrinterLoader.discover

/** The printers attached to the USB host port, as the print engine finds them (PrintersManager.discoverUsbPrinters). */
object PrinterLoader {

    data class UsbPrinterInfo(
        val name: String, val productId: Int, val vendorId: Int, val serialNumber: String,
        val interfaceIndex: Int, val outputEndpointIndex: Int, val inputEndpointIndex: Int, val interfaceProtocol: Int,
        val model: String, val mfg: String?, val mdl: String?, val cmd: String?, val urf: String?
    )

    suspend fun loadPrinters(app: Application): List<UsbPrinterInfo> {
        val (printers, errors) = discover(0, {}) { PrintHand.printersManager.discoverUsbPrinters(it) }
        /**
         * When printers is null, the first collected error is thrown. An empty errors list would
         * throw NoSuchElementException instead.
         */
        return printers?.map { infoOf(it as Printer) } ?: throw errors.first()
    }

    /** The engine names the printer "vendor_product._pdl-datastream._usb.local." and reaches it at "usb://device|interface|out|in". */
    private fun infoOf(printer: Printer): UsbPrinterInfo {
        // An id starting "1208_4097." gives vendor 1208 and product 4097. A part that is not a
        // number throws NumberFormatException.
        val (vendor, product) = printer.getPrinterId().substringBefore('.').split('_').map { it.toInt() }
        val (_, iface, out, input) = printer.transportType.connectionString.split('|')
        val caps = printer.capabilities.orEmpty()
        return UsbPrinterInfo(printer.title, product, vendor, "", iface.toInt(), out.toInt(), input.toInt(), -1,
            printer.model, caps["usb_MFG"], caps["usb_MDL"], caps["usb_CMD"], caps["URF"])
    }
}
