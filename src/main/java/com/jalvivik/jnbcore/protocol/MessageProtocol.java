package com.jalvivik.jnbcore.protocol;

import com.jalvivik.jnbcore.CallbackContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server side of a wire format: reads a request into a CallbackContext and writes the
 * result or the exception of the call.
 */
public interface MessageProtocol {
	CallbackContext readRequest(InputStream in) throws SerializationException;

	void writeResult(OutputStream out, int objectId, int methodId, Object result) throws SerializationException;

	void writeException(OutputStream out, Throwable error) throws SerializationException;
}
