/*
 * Holds the vertex and edge lists of the graph inside ATCAttribute; each edge is a plain string
 * map.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.List;
import java.util.Map;

public class Graph{

	private List<Vertex> vertices;

	private List<Map<String, String>> edges;

	public void setVertices(List<Vertex> vertices) {
		this.vertices = vertices;
	}

	public void setEdges(List<Map<String, String>> edges) {
		this.edges = edges;
	}
}
