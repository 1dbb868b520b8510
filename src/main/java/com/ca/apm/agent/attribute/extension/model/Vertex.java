/*
 * One graph node: an id such as AGENT:host|process|agent, and its string attributes.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Map;

public class Vertex{

	private String id;

	private Map<String, String> attributes;

	public void setId(String id) {
		this.id = id;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
