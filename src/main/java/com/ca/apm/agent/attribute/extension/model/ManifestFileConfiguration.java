package com.ca.apm.agent.attribute.extension.model;

public class ManifestFileConfiguration{

	/**
	 * Compared ignoring case: "orderapp" decorates events of both ORDERAPP and OrderApp.
	 */
	private String applicationName;

	/**
	 * The jar whose main manifest attributes decorate the application's events; a relative name
	 * is resolved against the agent home.
	 */
	private String fileName;

	public String getApplicationName() {
		return applicationName;
	}

	public String getFileName() {
		return fileName;
	}
}
