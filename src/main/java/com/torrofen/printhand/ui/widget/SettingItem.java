package com.torrofen.printhand.ui.widget;

/**
 * One on/off setting in a list: the title shown, the preference key it is stored under and the
 * value used while nothing is stored.
 */
public class SettingItem {

	private String title;
	private String key;
	private boolean defaultValue;

	public SettingItem(String title, String key, boolean defaultValue) {
		this.title = title;
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public boolean getDefaultValue() {
		return defaultValue;
	}
}
