/*
 * One fixed attribute name and value; the service test expects it reported as usr.team.
 */
package com.ca.apm.agent.attribute.extension.model;

public class StaticAttributeConfiguration{

	private String attributeName;

	private String value;

	public String getAttributeName() {
		return attributeName;
	}

	public String getValue() {
		return value;
	}
}
