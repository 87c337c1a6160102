package com.jalvivik.jnbcore;

/**
 * An argument could not be converted to the Java type its signature names.
 */
public class ConversionException extends Exception {
	public ConversionException(String message) {
		super(message);
	}
}
