package com.jalvivik.jnbcore.formatters;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The client side of a wire format: writes a request map and reads the reply, which is the
 * result, null for a void result, or the JNBException of a failed call.
 */
public interface Formatter {
	void serialize(OutputStream out, Map callInfo);

	Object deserialize(InputStream in);
}
