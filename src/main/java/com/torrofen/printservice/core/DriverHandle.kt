package com.torrofen.printservice.core

/**
 * A driver of the engine, as the driver screens list and hand it on: the pack it comes in (its
 * matcher's resource path), its id (PrinterInfo2's display name) and the model it is for (its label).
 */
data class DriverHandle(val driverPackId: String, val driverId: String, val driverName: String) {
    val name: String get() = driverName
}
