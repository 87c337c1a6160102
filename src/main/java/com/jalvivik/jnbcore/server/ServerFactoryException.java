/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.jalvivik.jnbcore.server;

public class ServerFactoryException extends Exception {
	public ServerFactoryException(String message) {
		super(message);
	}
}
