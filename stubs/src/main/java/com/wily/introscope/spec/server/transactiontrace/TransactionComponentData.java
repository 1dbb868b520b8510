// Stand-in for the host agent: one component of a transaction trace and its parameters.
package com.wily.introscope.spec.server.transactiontrace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionComponentData {

	private final String resource;

	private final boolean servlet;

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public TransactionComponentData(String resource, boolean servlet) {
		this.resource = resource;
		this.servlet = servlet;
	}

	public String getResource() {
		return resource;
	}

	public boolean isServlet() {
		return servlet;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameterValue(String key, String value) {
		parameters.put(key, value);
	}
}
