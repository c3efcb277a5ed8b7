package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.Option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A printer option as a driver registers it: its values, the default one and the one chosen.
 */
public class PrinterOption implements Option, Serializable {

	/**
	 * Not serialized: after deserialization it is null and must be set again before getName is
	 * called.
	 */
	public transient Context context;
	private String id;
	private int nameResId;
	private boolean paper;
	private List<com.torrofen.printservice.OptionValue> values = new ArrayList<com.torrofen.printservice.OptionValue>();
	private OptionValue defaultValue;
	private OptionValue value;

	/**
	 * @param paper true for the option whose values are Paper, which gives the page its size.
	 */
	public PrinterOption(Context context, String id, int nameResId, boolean paper) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
		this.paper = paper;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return context.getString(nameResId);
	}

	public boolean isPaper() {
		return paper;
	}

	public void addValue(OptionValue value) {
		values.add(value);
	}

	/**
	 * Sorts the values by their natural order, their labels for printer option values.
	 */
	public void sortValues() {
		Collections.sort(values);
	}

	@Override
	public List<com.torrofen.printservice.OptionValue> getValuesList() {
		return values;
	}

	public void setDefaultValue(OptionValue value) {
		defaultValue = value;
	}

	/**
	 * The chosen value, or the default one while none was chosen.
	 */
	@Override
	public OptionValue getValue() {
		return value != null ? value : defaultValue;
	}

	/**
	 * Chooses a value. With check, the value is looked up among the option's own values by key
	 * (so a value restored from storage selects the option's instance), and one that is not there
	 * is refused with an exception.
	 */
	public void setValue(OptionValue value, boolean check) throws Exception {
		if (check) {
			OptionValue found = null;
			for (com.torrofen.printservice.OptionValue candidate : values) {
				if (candidate.getKey().equals(value.getKey())) {
					found = (OptionValue) candidate;
					break;
				}
			}
			if (found == null) {
				throw new IllegalArgumentException("No value " + value.getKey() + " in option " + id);
			}
			value = found;
		}
		this.value = value;
	}

}
