// Stand-in for the manager server of the host agent: its topology store keeps each graph that is
// posted to it and prints it; a path it doesn't serve answers 404. A server made without the
// topology store, as an older one, answers 404 to every call.
package com.wily.introscope.agent.connection;

import com.wily.introscope.spec.server.appmap.remotehttp.PostOffice;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagerServer {

	private static final String TOPOLOGY_STORE = "/apm/appmap/ats/graph/store";

	private final boolean topologyStore;

	private final List<String> storedGraphs = new CopyOnWriteArrayList<String>();

	public ManagerServer(boolean topologyStore) {
		this.topologyStore = topologyStore;
	}

	public PostOffice getPostOffice() {
		return this::receive;
	}

	public List<String> getStoredGraphs() {
		return storedGraphs;
	}

	private RemoteHttpResponse receive(String method, String path, String body) {
		if (topologyStore && method.equals("POST") && path.equals(TOPOLOGY_STORE)) {
			storedGraphs.add(body);
			System.out.println("Topology store received: " + body);
			return new RemoteHttpResponse(200, "OK", null);
		}
		return new RemoteHttpResponse(404, "Not Found", (method + " " + path + " is not served").getBytes());
	}
}
