// Stand-in for the host agent: the properties of the agent profile.
package com.wily.util.properties;

import java.util.Properties;

public class IndexedProperties extends Properties {

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
