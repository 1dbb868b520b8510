// Stand-in for the host agent: the channel to the connected manager server.
package com.wily.introscope.spec.server.appmap.remotehttp;

public interface PostOffice {

	RemoteHttpResponse deliver(String method, String path, String body);
}
