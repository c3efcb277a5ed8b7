/*
 * Describes a printer option by id and name, with its possible values and current value.
 */
package com.torrofen.printservice;

import java.util.List;

public interface Option {

	public String getId();

	public String getName();

	public List<OptionValue> getValuesList();

	public OptionValue getValue();

}
