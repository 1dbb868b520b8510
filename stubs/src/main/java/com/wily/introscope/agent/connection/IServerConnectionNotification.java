// Stand-in for the host agent: an observer of the manager server connection.
package com.wily.introscope.agent.connection;

public interface IServerConnectionNotification {

	void connectionUp();

	void connectionDown();
}
