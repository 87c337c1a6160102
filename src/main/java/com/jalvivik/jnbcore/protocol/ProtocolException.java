package com.jalvivik.jnbcore.protocol;

import java.io.IOException;

/**
 * A request does not follow the wire protocol.
 */
public class ProtocolException extends IOException {
	public ProtocolException(String message) {
		super(message);
	}
}
