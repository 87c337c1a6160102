package com.jalvivik.jnbcore;

/**
 * Gives a Java value (a String, a boxed primitive or an array) that .NET hands back where a
 * proxy type is expected the form of a .NET object: a DotNetWrapper around the value, which is
 * sent across as the value itself.
 */
public final class DotNetValueConverter {
	private DotNetValueConverter() {}

	public static Object fromString(String value) {
		return new Value(value);
	}

	public static Object fromBoxed(Object value) {
		return new Value(value);
	}

	public static Object fromArray(Object value) {
		return new Value(value);
	}

	/**
	 * A .NET System.Object that is a Java value.
	 */
	static final class Value extends DotNetObjectBase implements DotNetWrapper {
		private final Object value;

		Value(Object value) {
			super(marker, "System.Object");
			this.value = value;
		}

		public Object getWrappedValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}
}
