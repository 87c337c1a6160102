package com.jalvivik.jnbcore;

/**
 * A callback proxy could not be created.
 */
public class CallbackException extends Exception {
	public CallbackException(String message) {
		super(message);
	}
}
