package com.jalvivik.jnbcore;

/**
 * The proxies of .NET collections, dates and decimals, named by their Java class: each keeps its
 * value in a public field NativeImpl, whose type gives the scheme of JavaCollectionMapping.
 */
public final class DotNetCollectionMapping {
	private DotNetCollectionMapping() {}

	public static boolean isMapped(String className) {
		return getScheme(className) != 0;
	}

	public static short getScheme(String className) {
		try {
			Class cls = ClassRegistry.getClass(className, Thread.currentThread().getContextClassLoader());
			return JavaCollectionMapping.schemeOf(cls.getField("NativeImpl").getType());
		} catch (java.lang.ClassNotFoundException e) {
			return 0;
		} catch (NoSuchFieldException e) {
			return 0;
		}
	}
}
