package com.jalvivik.jnbcore;

/**
 * Conversions between type names and signatures.
 */
public final class SignatureUtil {
	private static final String PRIMITIVES = "boolean:Z byte:B char:C short:S int:I long:J float:F double:D void:V ";

	private SignatureUtil() {}

	/**
	 * Turns a type name into its signature: "int[]" gives "[I", "x.Y" gives "Lx.Y;" (or "Lx/Y;"
	 * when dotted is false).
	 */
	public static String convertSignature(String typeName, boolean dotted) {
		if (typeName.endsWith("[]"))
			return "[" + convertSignature(typeName.substring(0, typeName.length() - 2), dotted);
		int i = PRIMITIVES.indexOf(typeName + ":");
		if (i == 0 || (i > 0 && PRIMITIVES.charAt(i - 1) == ' '))
			return PRIMITIVES.substring(i + typeName.length() + 1, i + typeName.length() + 2);
		return "L" + (dotted ? typeName : typeName.replace('.', '/')) + ";";
	}

	/**
	 * The Java form of a .NET element type name: '$' for the '+' of a nested type. Plain and
	 * "[]"-suffixed names stay as they are.
	 */
	public static String normalizeTypeName(String typeName) {
		return typeName.replace('+', '$');
	}
}
