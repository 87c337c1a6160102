package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * One loader per context class loader, cached for the life of the JVM.
 */
public class ProxyClassLoader extends ClassLoader {
	private static Hashtable loaders = new Hashtable();
	public static ProxyClassLoader getInstance() {
		// The calling thread's context loader becomes the parent, so generated proxies can resolve
		// classes visible to that thread.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		ProxyClassLoader loader = (ProxyClassLoader)loaders.get(parent);
		if (loader == null) {
			loader = new ProxyClassLoader(parent);
			loaders.put(parent, loader);
		}
		return loader;
	}
	private ProxyClassLoader(ClassLoader parent) {
		super(parent);
	}
	/**
	 * A name the parent does not know, met while a generated proxy is resolved (a .NET type that
	 * one of its members names), is a .NET type whose proxy DotNetClassRegistry generates; a name
	 * the .NET side does not know either stays not found.
	 */
	protected Class findClass(String name) throws java.lang.ClassNotFoundException {
		Class found = DotNetClassRegistry.getClass(name);
		if (found == null)
			throw new java.lang.ClassNotFoundException(name);
		return found;
	}
	/**
	 * Exposes the protected defineClass so generators can load bytecode they have built.
	 */
	public Class defineClassFromBytes(String className, byte[] ourBytes, int offset, int length) {
		return defineClass(className, ourBytes, offset, length);
	}
}
