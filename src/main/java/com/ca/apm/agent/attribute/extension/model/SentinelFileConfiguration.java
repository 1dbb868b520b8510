package com.ca.apm.agent.attribute.extension.model;

public class SentinelFileConfiguration{

	private String fileName;

	/**
	 * Reported as sent.<attributeName>.
	 */
	private String attributeName;

	/**
	 * In the tests an empty file counts as found.
	 */
	private String valueIfFound;

	/**
	 * Reported only when setValueIfNotFound is true; otherwise a missing file adds no attribute.
	 */
	private String valueIfNotFound;

	/**
	 * Kept as text, since configuration from properties carries every value as a string; "true"
	 * in any case turns valueIfNotFound on.
	 */
	private String setValueIfNotFound;

	public String getFileName() {
		return fileName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getValueIfFound() {
		return valueIfFound;
	}

	public String getValueIfNotFound() {
		return valueIfNotFound;
	}

	public String getSetValueIfNotFound() {
		return setValueIfNotFound;
	}
}
