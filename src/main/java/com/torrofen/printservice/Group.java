/*
 * Describes a group by its id, title and description.
 */
package com.torrofen.printservice;

public interface Group {

	public String getId();

	public String getTitle();

	public String getDescription();
}
