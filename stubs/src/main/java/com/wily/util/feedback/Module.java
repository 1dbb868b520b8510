// Stand-in for the host agent: the name that log messages are filed under.
package com.wily.util.feedback;

public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
