// Stand-in for the host agent: hands each hot property the profile's value for its key, or its
// default when the profile lacks the key.
package com.wily.util.properties.hot;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager {

	private final Properties properties;

	private final List<ConfigurationProperty> added = new CopyOnWriteArrayList<ConfigurationProperty>();

	public ConfigurationManager(Properties properties) {
		this.properties = properties;
	}

	public void add(ConfigurationProperty property) {
		added.add(property);
		update(property);
	}

	/**
	 * Called by the host after it changed the key in the profile.
	 */
	public void changed(String key) {
		for (ConfigurationProperty property : added) {
			if (property.key.equals(key)) {
				update(property);
			}
		}
	}

	private void update(ConfigurationProperty property) {
		String text = properties.getProperty(property.key);
		property.set(text == null ? property.defaultValue : property.parse(text.trim()));
	}
}
