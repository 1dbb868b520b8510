// Stand-in for the host agent: a resource such as the agent profile.
package com.wily.util.resource;

public interface IResource {

	boolean IResource_isFileResource();

	String IResource_getLocation();
}
