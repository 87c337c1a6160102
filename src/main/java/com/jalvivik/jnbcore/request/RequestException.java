package com.jalvivik.jnbcore.request;

/**
 * An incoming request is not one the server accepts.
 */
public class RequestException extends RuntimeException {
	public RequestException(String message) {
		super(message);
	}
}
