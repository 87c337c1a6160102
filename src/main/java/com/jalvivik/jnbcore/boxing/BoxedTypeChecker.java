package com.jalvivik.jnbcore.boxing;

import com.jalvivik.jnbcore.PrimitiveBoxing;

/**
 * Boxed types: Java's boxed primitives and the proxies of .NET boxed values.
 */
public final class BoxedTypeChecker {
	private static final Class[] JAVA_BOXED = {Boolean.class, Byte.class, Character.class, Short.class,
		Integer.class, Long.class, Float.class, Double.class};

	private BoxedTypeChecker() {}

	public static boolean isBoxedType(Class cls) {
		for (int i = 0; i < JAVA_BOXED.length; i++)
			if (JAVA_BOXED[i] == cls)
				return true;
		return PrimitiveBoxing.isBoxedClass(cls);
	}

	/**
	 * @return the text of the value, as .NET parses it.
	 */
	public static String toValueString(Object value) {
		return String.valueOf(PrimitiveBoxing.unbox(value));
	}

	/**
	 * @return the boxed value of the named class read from its text: through the class's static
	 * valueOf(String), or the first character for a Character; the text itself for a class
	 * without valueOf.
	 */
	public static Object parseBoxed(String className, String text) {
		try {
			Class cls = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			if (cls == Character.class)
				return Character.valueOf(text.charAt(0));
			return cls.getMethod("valueOf", new Class[] {String.class}).invoke(null, new Object[] {text});
		} catch (NoSuchMethodException e) {
			return text;
		} catch (Exception e) {
			throw new IllegalArgumentException(className + ": " + text);
		}
	}
}
