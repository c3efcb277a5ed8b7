/*
 * Option value with a string key and a label taken either from literal text or, when no text is
 * set, from a string resource looked up through the held Context; values sort by label.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import java.io.Serializable;

public abstract class PrinterOptionValue implements OptionValue, Serializable {

	@Override
	public int compareTo(Object another) {
		return compareByName((OptionValue) another);
	}
	
	/**
	 * Transient, so it is not serialized; a deserialized value has a null context and can only
	 * produce a label if name is set.
	 */
	public transient Context context;
	private String id;
	protected int nameResId;
	/**
	 * A name given as text, used instead of nameResId when set.
	 */
	protected String name;

	public PrinterOptionValue(Context context, String id, int nameResId) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
	}

	public PrinterOptionValue(Context context, String id, String name) {
		this.context = context;
		this.id = id;
		this.name = name;
	}
	
	@Override
	public String getKey() {
		return id;
	}
	
	@Override
	public String getLabel() {
		return name != null ? name : context.getString(nameResId);
	}
	
	public int compareByName(OptionValue another) {
		return getLabel().compareTo(another.getLabel());
	}

}
