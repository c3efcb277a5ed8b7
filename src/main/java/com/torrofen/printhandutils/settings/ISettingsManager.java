/*
 * Declares settings that are looked up by string key and shown in groups. A Setting links to its
 * group through getGroup. Each one carries its type, default, current value, options and hidden
 * flag. The manager's methods that take an id name a group, and those that take a key name a
 * single setting.
 */
package com.torrofen.printhandutils.settings;

import java.util.Collection;
import java.util.List;

/**
 * Settings kept by key, shown in groups.
 */
public interface ISettingsManager {

	/**
	 * The names are what SettingsManager writes to and reads from its file.
	 */
	public enum SettingType {
		INTEGER, FLOAT, STRING, BOOLEAN, STRING_ENUM
	}

	public interface SettingGroup {
		public String getId();
		public String getName();
	}

	/**
	 * One setting as a list shows it: what to show (title, description, group, options) and what
	 * is stored (typed default and current value), with two write paths and two reset paths.
	 */
	public interface Setting {
		public String getKey();
		public String getTitle();
		public String getDescription();
		public SettingGroup getGroup();
		public SettingType getType();
		public Object getDefaultValue();
		public Object getValue();
		public List<Object> getOptions();
		public void setValue(Object newValue);
		public void setValueAndSave(Object newValue);
		public void reset();
		public void resetIfChanged();
		public void setHidden(boolean hidden);
		public boolean isHidden();
	}

	public SettingGroup[] getGroups();

	public Collection<Setting> getSettingsByGroup(String id);

	public int getInt(String key);

	public String getString(String key);

	public void resetGroup(String id);

	public void setHidden(String key, boolean hidden);

}
