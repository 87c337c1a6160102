package com.jalvivik.jnbcore.serialization.soap;

/**
 * A SOAP message could not be read or written.
 */
public class BridgeSetupException extends Exception {
	public BridgeSetupException(String message) {
		super(message);
	}
}
