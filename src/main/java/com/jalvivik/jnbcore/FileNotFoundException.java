package com.jalvivik.jnbcore;

/**
 * java.io.FileNotFoundException in the form the bridge reports it, as an exception reply to .NET.
 */
public class FileNotFoundException extends Exception {
	public FileNotFoundException(String message) {
		super(message);
	}
}
