// Stand-in for the host agent: HTTP calls to the manager server through its post office. The
// headers are not used.
package com.wily.introscope.spec.server.appmap.remotehttp;

import java.util.Map;

public class RemoteHttpCallClient {

	private final PostOffice postOffice;

	public RemoteHttpCallClient(PostOffice postOffice) {
		this.postOffice = postOffice;
	}

	public RemoteHttpResponse doPost(String path, String body, Map headers) {
		return postOffice.deliver("POST", path, body);
	}

	public RemoteHttpResponse doPatch(String path, String body, Map headers) {
		return postOffice.deliver("PATCH", path, body);
	}
}
