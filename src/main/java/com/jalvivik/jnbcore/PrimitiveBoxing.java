package com.jalvivik.jnbcore;

import java.math.BigDecimal;

/**
 * Boxed values on both sides: Java's boxed primitives, and the proxies of .NET boxed values
 * (System.BoxedValue and its subclasses), whose unboxToJava method gives the Java value.
 */
public final class PrimitiveBoxing {
	private PrimitiveBoxing() {}

	/**
	 * @return true for a proxy of a .NET boxed value.
	 */
	public static boolean isBoxed(Object value) {
		return value != null && isBoxedClass(value.getClass());
	}

	/**
	 * @return true for the proxy class of a .NET boxed value: System.BoxedValue or a subclass.
	 */
	public static boolean isBoxedClass(Class cls) {
		for (Class c = cls; c != null; c = c.getSuperclass())
			if (c.getName().equals("System.BoxedValue"))
				return true;
		return false;
	}

	/**
	 * @return the Java value of a .NET boxed value; any other value as it is.
	 */
	public static Object unbox(Object value) {
		if (!isBoxed(value))
			return value;
		try {
			return value.getClass().getMethod("unboxToJava").invoke(value);
		} catch (Exception e) {
			throw new DotNetSideException(value.getClass().getName() + ".unboxToJava", e);
		}
	}

	/**
	 * The Java value of a .NET unsigned boxed value; a UInt64 comes as a decimal with one
	 * fractional digit, never in exponent form.
	 */
	public static Object toUnsigned(Object value) {
		Object unboxed = unbox(value);
		if (value.getClass().getName().equals("System.BoxedULong"))
			return new BigDecimal(((Number)unboxed).doubleValue()).setScale(1);
		return unboxed;
	}

	/**
	 * @return true for a value .NET boxes itself: a Java boxed primitive or String, or a .NET
	 * boxed value.
	 */
	public static boolean isBoxable(Object value) {
		return value instanceof String || com.jalvivik.jnbcore.boxing.BoxedTypeChecker.isBoxedType(value.getClass());
	}

	/**
	 * A boxable value is sent as it is.
	 */
	public static Object box(Object value) {
		return value;
	}

	/**
	 * @return true for a Java object that wraps a .NET object (a DotNetWrapper).
	 */
	public static boolean isDotNetObject(Object value) {
		return value instanceof DotNetWrapper;
	}

	/**
	 * @return the object a DotNetWrapper wraps.
	 */
	public static Object unwrapDotNetObject(Object value) {
		return ((DotNetWrapper)value).getWrappedValue();
	}
}
