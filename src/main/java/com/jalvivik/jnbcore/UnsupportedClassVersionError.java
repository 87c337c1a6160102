package com.jalvivik.jnbcore;

/**
 * java.lang.UnsupportedClassVersionError as the bridge reports it: an Exception, so that it
 * reaches the .NET caller as an exception reply.
 */
public class UnsupportedClassVersionError extends Exception {
	public UnsupportedClassVersionError(String message) {
		super(message);
	}
}
