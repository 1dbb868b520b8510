package com.ca.apm.agent.attribute.extension.model;

/**
 * The body posted to the topology store: the layer and the graph of the agent's vertex.
 */
public class ATCAttribute{

	/**
	 * Values of layer are set outside these files.
	 */
	private String layer;

	private Graph graph;

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}
}
