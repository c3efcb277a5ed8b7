/*
 * Holds the Wi-Fi Direct search: the permission it needs (nearby Wi-Fi devices from Android 13,
 * fine location before), a contract to request that permission, and a discovery call that maps
 * each printer found to a name and an address.
 */
package wifidirect

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import com.torrofen.printhand.PrintHand
import com.torrofen.printservice.core.Printer
import discovery.PrinterLoader
import discovery.SearchPermissions

/** The Wi-Fi Direct printers, as the print engine's Wi-Fi Direct search finds them. */
object PrinterSupport : SearchPermissions(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
) {

    data class PrinterInfo(val name: String, val address: String)

    class PermissionContract : ActivityResultContract<Void?, Boolean>() {
        override fun createIntent(context: Context, input: Void?) = requestIntent(context)

        /**
         * The result is true only when every requested permission was granted. An empty result map
         * also counts as granted.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = parseGrants(resultCode, intent).values.all { it }
    }

    /** Searches for at most timeout ms; throws when the search fails. */
    suspend fun discoverPrinters(app: Application, timeout: Int): List<PrinterInfo> {
        val manager = PrintHand.printersManager
        val (printers, errors) = PrinterLoader.discover(timeout, { manager.stopDiscovery() }) { manager.startAlternateDiscovery(it) }
        // The printer's description serves as its address.
        return printers?.map { it as Printer }?.map { PrinterInfo(it.title, it.description) } ?: throw errors.first()
    }
}
