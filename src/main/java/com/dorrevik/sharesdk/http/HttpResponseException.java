/*
 * An IOException that keeps the HTTP status, so callers can catch it with other I/O errors and
 * still read the code.
 */
package com.dorrevik.sharesdk.http;

import java.io.IOException;

/**
 * 服务器返回非2xx状态码
 */
public class HttpResponseException extends IOException {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public HttpResponseException(int statusCode, String reason) {
		// Example message: "404 Not Found".
		super(statusCode + " " + reason);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
