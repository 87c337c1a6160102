package com.jalvivik.jnbcore;

/**
 * java.lang.VerifyError as the bridge reports it: an Exception, so that it
 * reaches the .NET caller as an exception reply.
 */
public class VerifyError extends Exception {
	public VerifyError(String message) {
		super(message);
	}
}
