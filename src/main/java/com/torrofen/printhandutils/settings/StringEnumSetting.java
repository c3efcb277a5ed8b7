/*
 * Restricts a STRING_ENUM setting to a fixed list of strings, and exposes that list as the options
 * SettingsManager.load checks stored values against.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ISettingsManager.SettingGroup;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;

import java.util.List;

public class StringEnumSetting extends BaseSetting {

	private List<String> values;
	
	public StringEnumSetting(String key, List<String> values, SettingGroup group, int titleId, int descriptionId, Object defaultValue, SettingsManager manager) {
		super(key, group, SettingType.STRING_ENUM, titleId, descriptionId, defaultValue, manager);
		this.values = values;
	}

	@Override
	public List<Object> getOptions() {
		// Returns the constructor's list itself, so changes to that list change the allowed
		// values.
		return (List)values;
	}
	
	/**
	 * The base check does nothing for STRING_ENUM, so the real test is here: with values ["a",
	 * "b"], "b" passes and "c" throws.
	 */
	@Override
	protected void checkValue(Object newValue) {
		super.checkValue(newValue);
		if (!(newValue instanceof String)) {
			throw new IllegalArgumentException("newValue must be String");
		} else if (!values.contains(newValue)) {
			throw new IllegalArgumentException("newValue must be one of defined values");
		}
	}
	
}
