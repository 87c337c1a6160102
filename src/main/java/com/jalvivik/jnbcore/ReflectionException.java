package com.jalvivik.jnbcore;

/**
 * A proxy object could not be created by reflection.
 */
public class ReflectionException extends RuntimeException {
	public ReflectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
