/*
 * Keeps an ordered map of settings by key and mirrors it in an XML file of parameter elements,
 * each with a key, a type and a value. Settings must be registered with addSetting or
 * addStringEnumSetting before load, because load skips file entries whose keys are not registered.
 * load copies stored values into the registered settings and rewrites the whole file when anything
 * is missing, unknown or unreadable, while save writes every registered setting. BaseSetting reads
 * the resources field to resolve its title and description ids.
 */
package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import com.torrofen.printhandutils.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsManager implements ISettingsManager {
	
	private String filePath;
	protected Resources resources;
	/**
	 * A LinkedHashMap, so save and getSettingsByGroup iterate in registration order; registering a
	 * key again replaces its setting but keeps its original position.
	 */
	private Map<String, Setting> settings;
	private SettingGroup[] groups;
    
	public SettingsManager(String filePath, Resources resources, SettingGroup[] groups) {
		this.filePath = filePath;
		this.resources = resources;
		this.groups = groups;
		this.settings = new LinkedHashMap<String, Setting>();
	}
	
	public void addSetting(String key, SettingGroup group, SettingType type, int titleId, int descriptionId, Object defaultValue) {
		settings.put(key, new BaseSetting(key, group, type, titleId, descriptionId, defaultValue, this));
	}
	
	public void addStringEnumSetting(String key, List<String> values, SettingGroup group, int titleId, int descriptionId, Object defaultValue) {
		settings.put(key, new StringEnumSetting(key, values, group, titleId, descriptionId, defaultValue, this));	
	}
	
    /**
     * Applies stored values and decides whether to rewrite the file. For example, with "a" and "b"
     * registered and a file holding only "a" as INTEGER "5", "a" becomes 5, "b" never reaches
     * keysInFile, and save writes both, with "b" at its current value.
     */
    public void load() {
    	Set<String> keysInFile = new HashSet<String>();
    	boolean needResave = false;
    	File xml = new File(filePath);
    	try {
	        Document doc = XmlHelper.parse(xml);
	        NodeList nodesParameters = doc.getElementsByTagName("parameters"); 
	        // A missing or repeated parameters root counts as a bad file: nothing is read and
	        // every setting keeps its current value.
	        if (nodesParameters.getLength() != 1) {
	        	needResave = true;
	        } else {
        		NodeList nodes = nodesParameters.item(0).getChildNodes();
		        for (int i = 0, ii = nodes.getLength(); i < ii; i++) {
		        	// Only element children are read; whitespace text nodes between parameter
		        	// elements are skipped.
		        	if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
		        		String key = XmlHelper.getValue(nodes.item(i), "key");
		        		if (!settings.containsKey(key)) {
		        			needResave = true;
		        			continue;
		        		}
		        		String type = XmlHelper.getValue(nodes.item(i), "type");
		        		String value = XmlHelper.getValue(nodes.item(i), "value");
		            	// The type stored in the file picks the parser; if it disagrees with the
		            	// registered setting's type, setValue throws and the catch below ends the
		            	// whole read.
		            	if ("INTEGER".equals(type)) {
		            		settings.get(key).setValue(Integer.parseInt(value));
		            	} else if ("FLOAT".equals(type)) {
		            		settings.get(key).setValue(Float.parseFloat(value));
		            	} else if ("STRING".equals(type)) {
		            		// Applies the same pattern setValue enforces, so a bad stored string
		            		// drops only this entry instead of ending the read of the remaining
		            		// ones.
		            		if (!value.matches("[a-zA-Z0-9]+")) {
		            			// invalid entry: skip it and rewrite the file
		            			needResave = true;
		            			continue;
		            		}
		            		settings.get(key).setValue(value);
		            	} else if ("BOOLEAN".equals(type)) {
		            		settings.get(key).setValue(Boolean.parseBoolean(value));
		            	} else if ("STRING_ENUM".equals(type)) {
		            		Setting setting = settings.get(key);
		            		if (setting == null) {
		            			needResave = true;
		            		} else {
		            			// A stored value that is no longer among the setting's options is
		            			// skipped, leaving the setting at its current value.
		            			if (!setting.getOptions().contains(value)) {
		            				needResave = true;
		            				continue;
		            			}
		            			setting.setValue(value);
		            		}
		            	} else {
		            		needResave = true;
		            		continue;
		            	}
		            	// Only entries read without error count as present, so a skipped entry also
		            	// leads to a resave below.
		            	keysInFile.add(key);
		        	}
		        }
	        }
        } catch (Exception e) {
        	// Any XML, parse or validation error stops the read; entries applied before it keep
        	// their values.
        	needResave = true;
        }
    	// Even after an error-free read, any registered key absent from the file forces a rewrite,
    	// so newly registered settings get stored.
    	for (String key : settings.keySet()) {
    		if (!keysInFile.contains(key)) {
    			needResave = true;
    			break;
    		}
    	}
    	if (needResave) {
    		save();
    	}
    }

	@Override
	public SettingGroup[] getGroups() {
		return groups;
	}

	/**
	 * Matches by group id in a linear scan and returns a read-only snapshot in registration order;
	 * later changes to the map do not show in it.
	 */
	@Override
	public Collection<Setting> getSettingsByGroup(String id) {
		List<Setting> list = new ArrayList<Setting>();
		for (Setting setting : settings.values()) {
			if (id.equals(setting.getGroup().getId())) {
				list.add(setting);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Throws IllegalArgumentException for an unknown key or a non-INTEGER setting instead of
	 * returning a default.
	 */
	@Override
	public int getInt(String key) {
		Setting setting = settings.get(key);
		if (setting == null) {
			throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
	    } else if (!setting.getType().equals(SettingType.INTEGER)) {
			throw new IllegalArgumentException("Setting with key \"" + key + "\" is not integer");
	    } else {
	    	return (Integer)setting.getValue();
	    }
	}

	/**
	 * Accepts both STRING and STRING_ENUM settings, since both hold String values.
	 */
	@Override
	public String getString(String key) {
		Setting setting = settings.get(key);
		if (setting == null) {
			throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
	    } else if (!setting.getType().equals(SettingType.STRING) && !setting.getType().equals(SettingType.STRING_ENUM)) {
			throw new IllegalArgumentException("Setting with key \"" + key + "\" is not string or string_enum");
	    } else {
	    	return (String)setting.getValue();
	    }
	}
	
	/**
	 * Resets each matching setting without a per-setting save, then saves once; it saves even when
	 * no setting matched.
	 */
	@Override
	public void resetGroup(String id) {
		for (Setting setting : settings.values()) {
			if (setting.getGroup().getId().equals(id)) {
				setting.reset();
			}
		}
		save();
	}
	
	/**
	 * Unknown keys are ignored. save writes no hidden flag, so this state lasts only in memory.
	 */
	@Override
	public void setHidden(String key, boolean hidden) {
		if (settings.containsKey(key)) { 
			settings.get(key).setHidden(hidden);
		}
	}
	
    /**
     * Builds a fresh document from all settings and overwrites the file. Exceptions are printed
     * and not rethrown, so callers cannot tell whether the write succeeded. The type is written
     * with toString, and load reads it back by comparing with names such as INTEGER.
     */
    protected void save() {  
    	try {    	
	        Document doc = XmlHelper.newDocument();	        
	        Element params = doc.createElement("parameters");
	        doc.appendChild(params);
	        for (Setting setting : settings.values()) {
	        	Element parameter = XmlHelper.appendElement(params, "parameter");
                XmlHelper.setValue(parameter, "key", setting.getKey());
                XmlHelper.setValue(parameter, "type", setting.getType().toString());
                XmlHelper.setValue(parameter, "value", setting.getValue().toString());
	        }    
            File file = new File(filePath);
            XmlHelper.write(doc, file);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
