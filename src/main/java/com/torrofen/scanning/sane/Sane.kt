package com.torrofen.scanning.sane

import com.torrofen.printhand.PrintHand
import com.torrofen.printhand.services.LibraryManager
import com.torrofen.printservice.OptionValue
import com.torrofen.printservice.core.printerparameters.SaneOption
import com.torrofen.printservice.core.scan.SaneNative
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The SANE scanner library for the scan screen, over the engine's SaneNative: one device open at a
 * time, its options read and set by index, a page scanned to a file. Status 0 is success.
 */
object Sane {

    data class Device(val name: String, val vendor: String?, val model: String?)

    class Range(val min: Any?, val max: Any?, val quant: Any?)

    class Option(val index: Int, option: SaneOption) {
        val name: String? = option.getID()
        val title: String? = option.title
        val description: String? = option.desc
        val type = option.type.toInt()
        val unit = option.unit.toInt()
        val size = option.size
        val constraintType = option.constraint_type.toInt()
        val isActive = option.isActive
        val value = valueOf(type, option.value)
        val constraintValues = if (constraintType >= SaneNative.SANE_CONSTRAINT_WORD_LIST)
            (0 until option.constraintCount).mapNotNull { valueOf(type, option.getConstraint(it)) } else null
        val range = if (constraintType == SaneNative.SANE_CONSTRAINT_RANGE && option.constraintCount >= 3)
            Range(valueOf(type, option.getConstraint(0)), valueOf(type, option.getConstraint(1)), valueOf(type, option.getConstraint(2))) else null
    }

    private var handle = -1

    private fun valueOf(type: Int, value: OptionValue?): Any? {
        val key = value?.key ?: return null
        return when (type) {
            SaneNative.SANE_TYPE_BOOL -> key == "true"
            SaneNative.SANE_TYPE_INT -> key.toIntOrNull()
            SaneNative.SANE_TYPE_FIXED -> key.replace(",", ".").toDoubleOrNull()
            else -> key
        }
    }

    suspend fun initialize() = initialize(LibraryManager(PrintHand.getContext()).path("lib_sane").absolutePath, PrintHand.getContext().cacheDir.absolutePath, false)

    /** Loads the library from the pack's folder; a library that doesn't load gives its status. */
    suspend fun initialize(libDir: String, cacheDir: String, debug: Boolean): Int = withContext(Dispatchers.IO) {
        try {
            SaneNative.saneInit(libDir, PrintHand.getContext())
            0
        } catch (e: SaneNative.SaneException) {
            SaneNative.libStatus()
        }
    }

    suspend fun getDevices(): Pair<Int, List<Device>> = withContext(Dispatchers.IO) {
        val devices = ArrayList<Device>()
        val status = SaneNative.getDevices { _, device ->
            devices.add(Device(device.name, device.vendor, device.model))
            0
        }
        Pair(status, devices)
    }

    suspend fun openDevice(device: Device) = openDevice(device.name)

    suspend fun openDevice(name: String): Int = withContext(Dispatchers.IO) {
        handle = SaneNative.open(name)
        if (handle >= 0) 0 else 1
    }

    suspend fun closeDevice() = withContext(Dispatchers.IO) {
        if (handle >= 0) {
            SaneNative.close(handle)
        }
        handle = -1
    }

    suspend fun getOptions(): Pair<Int, List<Option>> = withContext(Dispatchers.IO) {
        val options = SaneOption.getAllOptions(handle)
        if (options == null) Pair(1, emptyList()) else Pair(0, options.mapIndexed { i, option ->
            option.readValue(handle)
            Option(i + 1, option)
        })
    }

    suspend fun setOption(option: Option, value: Any): Pair<Int, List<Option>> {
        val status = setOption(option.index, value)
        return Pair(status, getOptions().second)
    }

    /** Sets the option with the index to the value, read as the option's type reads text. */
    suspend fun setOption(index: Int, value: Any?): Int = withContext(Dispatchers.IO) {
        val option = SaneOption()
        SaneOption.initOption(handle, index, option)
        option.readValue(handle)
        try {
            if (option.hasValue() && option.SetValue(value.toString())) option.commitValue(handle) else 1
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Scans a page into the file. The callback is told the progress and answers whether to stop.
     * Gives the status and the page's width and height in pixels.
     */
    suspend fun scan(path: String, callback: (Int) -> Boolean): Triple<Int, Int, Int> {
        // The library calls back on the scanning thread; the screen's state lives on the main one.
        SaneNative.setScanHandle { _, progress, _ -> runBlocking(Dispatchers.Main) { !callback(progress) } }
        return withContext(Dispatchers.IO) {
            SaneNative.scan(handle, arrayOf(path))
            Triple(SaneNative.getSaneError(), SaneNative.getScanImageWidth(), SaneNative.getScanImageHeight())
        }
    }

    suspend fun exit() = withContext(Dispatchers.IO) {
        try {
            SaneNative.libCleanup()
        } catch (e: UnsatisfiedLinkError) {
            // the library was never loaded
        }
    }
}
