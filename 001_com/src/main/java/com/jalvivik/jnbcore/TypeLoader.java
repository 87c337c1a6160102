package com.jalvivik.jnbcore;

/**
 * Loads a class by its name or its array descriptor ("[I", "[Ljava.lang.String;"), through the
 * context class loader first, as ClassRegistry does.
 */
public final class TypeLoader {
	private TypeLoader() {}

	public static Class loadClass(String name) throws java.lang.ClassNotFoundException {
		return ClassRegistry.getClass(name, Thread.currentThread().getContextClassLoader());
	}
}
