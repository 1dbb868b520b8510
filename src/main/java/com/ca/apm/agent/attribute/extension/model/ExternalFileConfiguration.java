/*
 * Holds one external-file source: the file to read, the delimiter that splits each line into name
 * and value, and the naming prefix and name filters, read through getters.
 */
package com.ca.apm.agent.attribute.extension.model;

public class ExternalFileConfiguration{

	/**
	 * A file of name/value lines; a relative name is resolved against the agent home.
	 */
	private String fileName;

	private String delimiter;

	private String prefix;

	/**
	 * The filters test each line's name, not its value: includePrefix dc keeps dcName and drops
	 * rack_id.
	 */
	private String includePrefix;

	private String excludePrefix;

	private String includeSuffix;

	private String excludeSuffix;

	public String getFileName() {
		return fileName;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getIncludePrefix() {
		return includePrefix;
	}

	public String getExcludePrefix() {
		return excludePrefix;
	}

	public String getIncludeSuffix() {
		return includeSuffix;
	}

	public String getExcludeSuffix() {
		return excludeSuffix;
	}
}
