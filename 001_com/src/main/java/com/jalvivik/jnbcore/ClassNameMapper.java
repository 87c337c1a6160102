package com.jalvivik.jnbcore;

/**
 * Maps the names of .NET types to the names of their Java proxy classes: a proxy has the .NET
 * name, with '$' for '+' in nested types; a signature "Lx.Y;" gives "x.Y".
 */
public final class ClassNameMapper {
	private ClassNameMapper() {}

	public static String mapClassName(String name) {
		if (name.startsWith("L") && name.endsWith(";"))
			name = name.substring(1, name.length() - 1);
		return name.replace('+', '$');
	}
}
