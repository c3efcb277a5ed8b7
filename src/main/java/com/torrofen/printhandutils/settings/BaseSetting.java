/*
 * Holds one typed setting value with its default, localized title and description, and a hidden
 * flag, and validates each new value by type before storing it. setValue runs checkValue first, so
 * a rejected value throws and leaves the old value in place. Saving goes through the owning
 * SettingsManager, whose resources also supply the title and description texts.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ISettingsManager.Setting;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingGroup;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;

import java.util.ArrayList;
import java.util.List;

public class BaseSetting implements Setting {
	
	protected String key;
	protected SettingGroup group;
	protected SettingType type;
	protected int titleId;
	protected int descriptionId;
	protected Object defaultValue;
	protected Object value;
	protected boolean hidden = false;
	protected SettingsManager manager;
	
	public BaseSetting(String key, SettingGroup group, SettingType type, int titleId, int descriptionId, Object defaultValue, SettingsManager manager) {
		this.key = key;
		this.group = group;
		this.type = type;
		this.titleId = titleId;
		this.descriptionId = descriptionId;
		this.defaultValue = defaultValue;
		// The value starts as the default without passing through checkValue.
		this.value = defaultValue;
		this.manager = manager;
	}
	
	@Override
	public String getTitle() {
		return manager.resources.getString(titleId);
	}

	@Override
	public String getDescription() {
		return manager.resources.getString(descriptionId);
	}

	@Override
	public SettingGroup getGroup() {
		return group;
	}

	@Override
	public SettingType getType() {
		return type;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Returns a new empty list on each call; subclasses with a fixed set of choices override it.
	 */
	@Override
	public List<Object> getOptions() {
		return new ArrayList<Object>();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setValue(Object newValue) {
		checkValue(newValue);
		value = newValue;
	}

	/**
	 * Saves the whole manager, not just this setting, and only after the value has been accepted.
	 */
	@Override
	public void setValueAndSave(Object newValue) {
		setValue(newValue);
		manager.save();
	}

	/**
	 * Does not save; callers such as SettingsManager.resetGroup save once afterwards.
	 */
	@Override
	public void reset() {
		value = defaultValue;
	}

	/**
	 * Saves only when the value differs from the default, so resetting an unchanged setting writes
	 * nothing.
	 */
	@Override
	public void resetIfChanged() {
		if (!defaultValue.equals(value)) {
			value = defaultValue;
			manager.save();
		}		
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Checks only the Java type for INTEGER, FLOAT and BOOLEAN; a STRING must also be one or more
	 * ASCII letters or digits, so "abc12" passes and "a_b" throws. Any other type, such as
	 * STRING_ENUM, passes here unchecked.
	 */
	protected void checkValue(Object newValue) {
		if (type == SettingType.INTEGER) {
			if (!(newValue instanceof Integer)) {
				throw new IllegalArgumentException("newValue must be Integer");
			}
		} else if (type == SettingType.FLOAT) {
			if (!(newValue instanceof Float)) {
				throw new IllegalArgumentException("newValue must be Float");
			}
		} else if (type == SettingType.STRING) {
			if (!(newValue instanceof String)) {
				throw new IllegalArgumentException("newValue must be String");
			} else if (!((String)newValue).matches("[a-zA-Z0-9]+")) {
				throw new IllegalArgumentException("newValue contains illegal characters");
			}
		} else if (type == SettingType.BOOLEAN) {
			if (!(newValue instanceof Boolean)) {
				throw new IllegalArgumentException("newValue must be Boolean");
			}
		}
	}

}
