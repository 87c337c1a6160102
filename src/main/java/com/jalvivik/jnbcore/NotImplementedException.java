package com.jalvivik.jnbcore;

/**
 * The operation is not available here.
 */
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super();
	}
}
