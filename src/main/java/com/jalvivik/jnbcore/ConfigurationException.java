package com.jalvivik.jnbcore;

/**
 * The configuration could not be read.
 */
public class ConfigurationException extends Exception {
	public ConfigurationException(String message) {
		super(message);
	}
}
