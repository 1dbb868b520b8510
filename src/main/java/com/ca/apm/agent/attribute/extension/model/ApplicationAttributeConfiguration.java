package com.ca.apm.agent.attribute.extension.model;

public class ApplicationAttributeConfiguration{

	/**
	 * Matched against the "Application Name" parameter of a trace event, ignoring case.
	 */
	private String applicationName;

	/**
	 * Escaped before use: "owner:id" with value "a|b" gives event parameter
	 * TTPlugin.globalAttribute.app.owner_id = a_b.
	 */
	private String attributeName;

	private String value;

	public String getApplicationName() {
		return applicationName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getValue() {
		return value;
	}
}
