package com.jalvivik.jnbcore;

/**
 * java.io.IOException in the form the bridge reports it, as an exception reply to .NET.
 */
public class IOException extends Exception {
	public IOException(String message) {
		super(message);
	}
}
