/*
 * Opens one shared log stream on a fixed file path when the class loads, falling back to standard
 * error on any Throwable.
 */
package com.jalvivik.jnbcore;

import java.io.FileOutputStream;
import java.io.PrintStream;

public abstract class CoreLogWriter implements ObjectHandleSource {
	public static PrintStream logOut;
	static {
		try {
			logOut = new PrintStream(new FileOutputStream("/temp/jnbcore.log"));
		} catch (Throwable t) {
			logOut = System.err;
		}
	}
}
