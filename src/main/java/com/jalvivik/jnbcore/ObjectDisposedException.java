package com.jalvivik.jnbcore;

/**
 * The proxy's .NET object was already released.
 */
public class ObjectDisposedException extends RuntimeException {
	public ObjectDisposedException() {
		super();
	}
}
