// Stand-in for the host agent: a hot property, told its value when added and on each change.
package com.wily.util.properties.hot;

public abstract class ConfigurationProperty {

	final String key;

	final Object defaultValue;

	ConfigurationProperty(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/**
	 * Turns the profile's text into the property's type.
	 */
	abstract Object parse(String text);

	public abstract void set(Object value);
}
