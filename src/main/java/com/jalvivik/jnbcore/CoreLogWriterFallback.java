/*
 * Opens one shared log stream on a fixed file path at class load; only FileNotFoundException falls
 * back to standard output, and other exceptions escape the initializer.
 */
package com.jalvivik.jnbcore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public abstract class CoreLogWriterFallback implements ObjectHandleSource {
	public static PrintStream logOutOrConsole;
	static {
		try {
			logOutOrConsole = new PrintStream(new FileOutputStream("/temp/jnbcore.log"));
		} catch (FileNotFoundException e) {
			logOutOrConsole = System.out;
		}
	}
}
