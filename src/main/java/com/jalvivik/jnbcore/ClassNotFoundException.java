package com.jalvivik.jnbcore;

/**
 * java.lang.ClassNotFoundException as the bridge reports it: an Exception, so that it
 * reaches the .NET caller as an exception reply.
 */
public class ClassNotFoundException extends Exception {
	public ClassNotFoundException(String message) {
		super(message);
	}
}
