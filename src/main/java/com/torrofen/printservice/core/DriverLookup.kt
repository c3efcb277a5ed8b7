package com.torrofen.printservice.core

import android.os.Handler
import android.os.Looper
import com.torrofen.printservice.DriverHandlesTreeBranch
import com.torrofen.printservice.Group
import com.torrofen.printservice.GroupCallback
import com.torrofen.printservice.ItemsCallback
import com.torrofen.printservice.PrintersManager
import com.torrofen.printservice.Selectable
import com.torrofen.printservice.core.driver.Driver
import com.torrofen.printservice.core.transporttype.TransportTypeIPP
import com.torrofen.printservice.core.transporttype.TransportTypeRAW
import com.torrofen.printservice.util.DriverItem
import java.util.Hashtable

/**
 * The engine's drivers for the driver screens: the tree of every driver (PrintersManager.loadDrivers),
 * with the ones the engine matches to a printer (loadGroups) at its root, and one driver made from
 * its handle, as the engine makes the driver of a printer set up before.
 */
class DriverLookup(private val manager: PrintersManager) {

    /** What the engine matches drivers by: a printer's model, title, protocol and device id fields. */
    class PrinterSpecs(val model: String?, val title: String?, val ipp: Boolean, val caps: LinkedHashMap<String, String?>?) {
        constructor(printer: Printer) : this(printer.model, printer.title, printer.transportType is TransportTypeIPP,
            LinkedHashMap<String, String?>(printer.capabilities.orEmpty()))
    }

    class DriverListResult(private val driver: Driver) {
        fun getDriver() = driver
    }

    /** Gives the tree on the engine's thread. */
    fun fetch(specs: PrinterSpecs?, callback: (DriverHandlesTreeBranch) -> Unit) = loadTree { items ->
        val tree = branchOf("", items)
        if (specs == null) {
            callback(tree)
        } else {
            val printer = Printer(0).apply {
                model = specs.model.orEmpty()
                title = specs.title.orEmpty()
                capabilities = Hashtable(specs.caps.orEmpty().filterValues { it != null })
                setTransportType(if (specs.ipp) TransportTypeIPP(model, "ipp://", "/ipp") else TransportTypeRAW(model, "pdl://"))
            }
            manager.loadGroups(printer, object : GroupCallback {
                override fun onLoad() {}

                override fun onGroupsLoaded(groups: LinkedHashMap<Group, List<Selectable>>) {
                    val matching = groups.values.flatten().map { handleOf(it as PrinterInfo2) }
                    callback(DriverHandlesTreeBranch(tree.name, tree.branches, (matching + tree.leaves).distinct()))
                }
            })
        }
    }

    /** Gives the handle's driver on the main thread; nothing when no driver of the engine has its id. */
    fun requestDriver(handle: DriverHandle?, callback: (DriverListResult) -> Unit) = loadTree { items ->
        val info = infosOf(items).firstOrNull { it.displayName == handle?.driverId }
        info?.matcher?.createDriverFromModel(info.displayName, handle?.driverName, null)?.let { driver ->
            Handler(Looper.getMainLooper()).post { callback(DriverListResult(driver)) }
        }
    }

    private fun loadTree(loaded: (List<DriverItem>) -> Unit) = manager.loadDrivers(null, object : ItemsCallback {
        override fun onStart() {}

        override fun onItemsLoaded(items: List<DriverItem>) = loaded(items)
    })

    private fun infosOf(items: List<DriverItem>): List<PrinterInfo2> =
        items.flatMap { if (it.isGroup) infosOf(it.children) else listOf(it.value as PrinterInfo2) }

    private fun branchOf(name: String, items: List<DriverItem>): DriverHandlesTreeBranch = DriverHandlesTreeBranch(name,
        items.filter { it.isGroup }.map { branchOf(it.title, it.children) },
        items.filter { !it.isGroup }.map { handleOf(it.value as PrinterInfo2) })

    private fun handleOf(info: PrinterInfo2) = DriverHandle(info.matcher.resourcePath.orEmpty(), info.displayName, info.label)
}
