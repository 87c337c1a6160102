package com.jalvivik.jnbcore;

/**
 * A fault of the bridge itself, written back to .NET as an exception reply.
 */
public class BridgeFault extends Exception {
	public BridgeFault(String message) {
		super(message);
	}
}
