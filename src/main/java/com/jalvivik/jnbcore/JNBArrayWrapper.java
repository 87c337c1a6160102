package com.jalvivik.jnbcore;

/**
 * An array sent with the name of its type, for arrays whose elements need converting.
 */
public final class JNBArrayWrapper {
	private final String arrayTypeStr;
	private final Object array;

	public JNBArrayWrapper(String arrayTypeStr, Object array) {
		this.arrayTypeStr = arrayTypeStr;
		this.array = array;
	}

	public Object getArray() {
		return array;
	}

	public String getArrayTypeStr() {
		return arrayTypeStr;
	}
}
