package bluetooth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import com.torrofen.printhand.PrintHand
import com.torrofen.printservice.core.Printer
import discovery.PrinterLoader
import discovery.SearchPermissions

/** The Bluetooth printers, paired and in range, as the print engine's Bluetooth search finds them. */
object BluetoothScanner : SearchPermissions(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
) {

    data class PrinterDevice(val name: String, val address: String, val model: String)

    class PermissionsContract : ActivityResultContract<Void?, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Void?) = requestIntent(context)

        override fun parseResult(resultCode: Int, intent: Intent?) = parseGrants(resultCode, intent)
    }

    /** Searches for at most timeout ms; throws when the search fails, as with Bluetooth off. */
    suspend fun scanDevices(context: Context, timeout: Int): List<PrinterDevice> {
        val manager = PrintHand.printersManager
        val (printers, errors) = PrinterLoader.discover(timeout, { manager.stopDeviceDiscovery() }) { manager.discoverBluetoothPrinters(it) }
        return printers?.map { it as Printer }?.map { PrinterDevice(it.title, it.description, it.model) } ?: throw errors.first()
    }
}
