package com.torrofen.printservice

import com.torrofen.printservice.core.DriverHandle

/** A group of the driver tree: the groups under it and the drivers in it. */
class DriverHandlesTreeBranch(val name: String, val branches: List<DriverHandlesTreeBranch>, val leaves: List<DriverHandle>)
