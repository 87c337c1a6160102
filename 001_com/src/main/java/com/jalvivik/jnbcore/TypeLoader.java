package com.jalvivik.jnbcore;

/**
 * Loads a class by its name or its array descriptor ("[I", "[Ljava.lang.String;"), through the
 * context class loader first, as ClassRegistry does; a name no loader knows is taken for a .NET
 * type whose proxy DotNetClassRegistry generates.
 */
public final class TypeLoader {
	private TypeLoader() {}

	public static Class loadClass(String name) throws java.lang.ClassNotFoundException {
		try {
			return ClassRegistry.getClass(name, Thread.currentThread().getContextClassLoader());
		} catch (java.lang.ClassNotFoundException e) {
			Class proxy = DotNetClassRegistry.getClass(name);
			if (proxy == null)
				throw e;
			return proxy;
		}
	}
}
