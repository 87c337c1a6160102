package com.jalvivik.jnbcore;

/**
 * A call to .NET failed in the bridge rather than in .NET code, for instance because the .NET
 * side has gone.
 */
public class JNBInternalException extends RuntimeException {
	public JNBInternalException(Throwable cause) {
		super(cause);
	}
}
