package com.jalvivik.jnbcore;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The Java classes whose values go to .NET as .NET collections, dates or decimals, by scheme:
 * 1 a collection (a list), 2 a map, 3 a date, 4 a decimal; 0 for any other class.
 */
public final class JavaCollectionMapping {
	private JavaCollectionMapping() {}

	public static boolean isMapped(Class cls) {
		return schemeOf(cls) != 0;
	}

	public static short getScheme(String className) {
		try {
			return schemeOf(ClassRegistry.getClass(className, Thread.currentThread().getContextClassLoader()));
		} catch (java.lang.ClassNotFoundException e) {
			return 0;
		}
	}

	static short schemeOf(Class cls) {
		if (Collection.class.isAssignableFrom(cls))
			return 1;
		if (Map.class.isAssignableFrom(cls))
			return 2;
		if (Date.class.isAssignableFrom(cls))
			return 3;
		if (cls == BigDecimal.class || cls == BigInteger.class)
			return 4;
		return 0;
	}
}
