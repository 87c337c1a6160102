package com.jalvivik.jnbcore;

/**
 * java.lang.IncompatibleClassChangeError as the bridge reports it: an Exception, so that it
 * reaches the .NET caller as an exception reply.
 */
public class IncompatibleClassChangeError extends Exception {
	public IncompatibleClassChangeError(String message) {
		super(message);
	}
}
