package com.jalvivik.jnbcore;

/**
 * Conversions between type names and signatures.
 */
public final class SignatureUtil {
	private static final String PRIMITIVES = "boolean:Z byte:B char:C short:S int:I long:J float:F double:D void:V ";

	private SignatureUtil() {}

	/**
	 * Turns a JVM array name into the type name of a JNBArrayWrapper: "[I" gives "int[]",
	 * "[[Ljava.lang.String;" gives "java.lang.String[][]"; a name in that form is kept.
	 */
	public static String toArrayTypeName(String arrayName) {
		if (!arrayName.startsWith("["))
			return arrayName;
		String element = arrayName.substring(1);
		if (element.startsWith("["))
			return toArrayTypeName(element) + "[]";
		if (element.startsWith("L"))
			return element.substring(1, element.length() - 1) + "[]";
		int i = PRIMITIVES.indexOf(":" + element + " ");
		return PRIMITIVES.substring(PRIMITIVES.lastIndexOf(' ', i) + 1, i) + "[]";
	}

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
}
