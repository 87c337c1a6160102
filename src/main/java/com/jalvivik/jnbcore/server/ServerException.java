/*
 * Checked exception declared by Server.start, carrying only a message and no cause.
 */
package com.jalvivik.jnbcore.server;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
