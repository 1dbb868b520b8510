// Stand-in for the host agent: the manager server's answer to an HTTP call.
package com.wily.introscope.spec.server.appmap.remotehttp;

public class RemoteHttpResponse {

	private final int httpCode;

	private final String reasonPhrase;

	private final byte[] responseBody;

	public RemoteHttpResponse(int httpCode, String reasonPhrase, byte[] responseBody) {
		this.httpCode = httpCode;
		this.reasonPhrase = reasonPhrase;
		this.responseBody = responseBody;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}
}
