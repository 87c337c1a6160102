package com.jalvivik.jnbcore;

/**
 * Param arrays (.NET "params", Java varargs) of described members.
 */
public final class ParamArrayUtil {
	private ParamArrayUtil() {}

	/**
	 * Whether the member's last parameter is a param array.
	 */
	public static boolean isParamArray(String[] modifiers) {
		return SignatureUtil.has(modifiers, "params");
	}
}
