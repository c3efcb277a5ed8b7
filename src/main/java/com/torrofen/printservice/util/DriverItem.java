package com.torrofen.printservice.util;

import com.torrofen.printservice.Selectable;

import java.util.Vector;

/**
 * A node of the driver tree (DriverInstaller.getDriverTree): a group of models sharing the first
 * words of their names, or one model with the driver entry it stands for.
 */
public class DriverItem {

	public String title;
	public boolean isGroup;
	/**
	 * The driver entry of a model; null for a group.
	 */
	public Selectable value;
	/**
	 * The items of a group; null for a model.
	 */
	public Vector<DriverItem> children;

	public DriverItem(String title, boolean isGroup, Selectable value) {
		this.title = title;
		this.isGroup = isGroup;
		this.value = value;
		this.children = isGroup ? new Vector<DriverItem>() : null;
	}

}
