package com.jalvivik.jnbcore.protocol;

import com.jalvivik.jnbcore.request.RequestException;

/**
 * A message could not be read or written.
 */
public class SerializationException extends RequestException {
	public SerializationException(String message) {
		super(message);
	}
}
