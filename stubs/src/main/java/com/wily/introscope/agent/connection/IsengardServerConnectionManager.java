// Stand-in for the host agent: its connection to a manager server.
package com.wily.introscope.agent.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IsengardServerConnectionManager {

	private final List<IServerConnectionNotification> observers = new CopyOnWriteArrayList<IServerConnectionNotification>();

	private volatile ManagerServer connectedServer;

	public void addConnectionObserver(IServerConnectionNotification observer) {
		observers.add(observer);
	}

	public boolean shouldSendData() {
		return connectedServer != null;
	}

	public ManagerServer getConnectedServer() {
		return connectedServer;
	}

	public void connect(ManagerServer server) {
		connectedServer = server;
		for (IServerConnectionNotification observer : observers) {
			observer.connectionUp();
		}
	}
}
