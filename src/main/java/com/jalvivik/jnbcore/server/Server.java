package com.jalvivik.jnbcore.server;

/**
 * A server of the Java side: start blocks until stop is called.
 */
public interface Server {
	void start() throws ServerException;

	void stop();
}
