package com.jalvivik.jnbcore;

import com.jalvivik.jnbproxy.DotNetMemberParseException;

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

	/**
	 * mapClassName, with null (no superclass) kept.
	 */
	public static String toJavaName(String name) {
		return name == null ? null : mapClassName(name);
	}

	public static String[] toJavaNames(String[] names) {
		String[] result = new String[names.length];
		for (int i = 0; i < names.length; i++)
			result[i] = mapClassName(names[i]);
		return result;
	}

	/**
	 * "true"/"false" texts as flags.
	 */
	public static boolean[] mapFlags(String[] flags) {
		boolean[] result = new boolean[flags.length];
		for (int i = 0; i < flags.length; i++)
			result[i] = Boolean.valueOf(flags[i]).booleanValue();
		return result;
	}

	/**
	 * Asks the .NET side to describe the .NET type of a proxy class name, through its describer
	 * type, through the current .NET side proxy, as the proxies' static calls go (initializing
	 * DotNetObjectBase registers the configured one); the rows are laid out as DotNetClassInfo reads
	 * them. A type the .NET side cannot describe, or a failed call, gives DotNetMemberParseException.
	 */
	public static String[][] getClassDescription(String javaName) throws DotNetMemberParseException {
		try {
			return (String[][])DotNetObjectBase.getCurrentDotNetSideProxy().objectStaticCall("com.jalvivik.jnbproxy.ClassDescriber",
				"classInfoDump", new String[] {"System.String"}, new Object[] {SignatureUtil.toNetClassName(javaName)});
		} catch (Throwable t) {
			throw new DotNetMemberParseException(javaName + ": " + t);
		}
	}
}
