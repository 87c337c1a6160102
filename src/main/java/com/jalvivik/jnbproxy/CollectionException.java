package com.jalvivik.jnbproxy;

/**
 * The classes of a ClassTree could not be listed.
 */
public class CollectionException extends Exception {
	public CollectionException(String message) {
		super(message);
	}
}
