package com.jalvivik.jnbcore;

/**
 * java.lang.NoClassDefFoundError as the bridge reports it: an Exception, so that it
 * reaches the .NET caller as an exception reply.
 */
public class NoClassDefFoundError extends Exception {
	public NoClassDefFoundError(String message) {
		super(message);
	}
}
