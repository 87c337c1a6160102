package com.jalvivik.jnbproxy;

import java.lang.reflect.Modifier;

/**
 * The names of modifier bits, as ClassInfo reports a class's modifiers.
 */
public final class ModifierNames {
	private ModifierNames() {}

	/**
	 * One name per bit set, "interface" included, in the order of Modifier.toString, e.g.
	 * ["public", "abstract", "interface"]; no bit gives an empty array.
	 */
	public static String[] describe(int modifiers) {
		String names = Modifier.toString(modifiers);
		return names.length() == 0 ? new String[0] : names.split(" ");
	}
}
