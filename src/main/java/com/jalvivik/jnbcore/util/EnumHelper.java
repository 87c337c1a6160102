package com.jalvivik.jnbcore.util;

import com.jalvivik.jnbcore.EnumProxyMarker;

/**
 * Enums on both sides: Java enums (with the classes of constants that have a body of their own)
 * and the proxies of .NET enums.
 */
public final class EnumHelper {
	private EnumHelper() {}

	public static boolean isEnumClass(Class cls) {
		return cls.isEnum() || cls.getSuperclass() != null && cls.getSuperclass().isEnum() || EnumProxyMarker.class.isAssignableFrom(cls);
	}

	/**
	 * @return the names of a Java enum's constants, or null for another class.
	 */
	public static String[] getEnumNames(Class cls) {
		Object[] constants = cls.getEnumConstants();
		if (constants == null)
			return null;
		String[] names = new String[constants.length];
		for (int i = 0; i < constants.length; i++)
			names[i] = ((Enum)constants[i]).name();
		return names;
	}

	public static String toEnumText(Object value) {
		return value instanceof Enum ? ((Enum)value).name() : value.toString();
	}
}
