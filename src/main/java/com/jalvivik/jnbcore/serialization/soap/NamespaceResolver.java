package com.jalvivik.jnbcore.serialization.soap;

import java.util.Hashtable;

/**
 * The XML namespaces of the .NET types whose values arrived typed with one; the writers declare
 * it when they send a value of such a type back.
 */
public final class NamespaceResolver {
	private static final Hashtable namespaces = new Hashtable();

	private NamespaceResolver() {}

	public static void register(Class cls, String namespace) {
		namespaces.put(cls, namespace);
	}

	/**
	 * @return the namespace registered for the class, or null.
	 */
	public static String getNamespace(Class cls) {
		return (String)namespaces.get(cls);
	}
}
