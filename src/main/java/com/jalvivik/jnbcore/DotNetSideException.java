package com.jalvivik.jnbcore;

/**
 * The .NET side could not be reached or could not carry out a call.
 */
public class DotNetSideException extends RuntimeException {
	public DotNetSideException(String message) {
		super(message);
	}

	public DotNetSideException(String message, Throwable cause) {
		super(message, cause);
	}
}
