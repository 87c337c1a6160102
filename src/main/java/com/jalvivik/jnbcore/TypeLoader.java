package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

/**
 * Loads a class by its name or its array descriptor ("[I", "[Ljava.lang.String;"), through the
 * context class loader first, as ClassRegistry does; when a .NET side is configured
 * (dotNetSide.serverType, or .NET hosts the JVM), a name no loader knows is taken for a .NET
 * type whose proxy DotNetClassRegistry generates.
 */
public final class TypeLoader {
	private TypeLoader() {}

	public static Class loadClass(String name) throws java.lang.ClassNotFoundException {
		try {
			return ClassRegistry.getClass(name, Thread.currentThread().getContextClassLoader());
		} catch (java.lang.ClassNotFoundException e) {
			Class proxy = dotNetSideConfigured() ? DotNetClassRegistry.getClass(name) : null;
			if (proxy == null)
				throw e;
			return proxy;
		}
	}

	private static boolean dotNetSideConfigured() {
		if (SharedMemRequestHandler.dotNetIsMaster)
			return true;
		try {
			return ConfigurationManager.getInstance().getProperty(ConfigKeys.dotNetServerTypeKey) != null;
		} catch (ConfigurationException e) {
			return false;
		}
	}
}
