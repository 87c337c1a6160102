package com.jalvivik.jnbcore;

/**
 * A class of a scanned jar file failed to load for a reason other than those the scan reports
 * on its own; the failure is kept as the cause.
 */
public class JarFileLoadException extends Exception {
	public JarFileLoadException(Throwable cause) {
		super(cause);
	}
}
