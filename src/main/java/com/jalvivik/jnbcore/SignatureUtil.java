package com.jalvivik.jnbcore;

import java.util.Hashtable;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Conversions between type names and signatures.
 */
public final class SignatureUtil {
	private static final String PRIMITIVES = "boolean:Z byte:B char:C short:S int:I long:J float:F double:D void:V ";

	/**
	 * The Java types of the .NET built-in types; unsigned types take the next wider Java type, as
	 * DotNetObjectBase converts them (System.Byte to short, System.UInt64 to float).
	 */
	private static final Hashtable dotNetTypes = new Hashtable();
	static {
		dotNetTypes.put("System.Void", Type.VOID);
		dotNetTypes.put("System.Boolean", Type.BOOLEAN);
		dotNetTypes.put("System.SByte", Type.BYTE);
		dotNetTypes.put("System.Byte", Type.SHORT);
		dotNetTypes.put("System.Char", Type.CHAR);
		dotNetTypes.put("System.Int16", Type.SHORT);
		dotNetTypes.put("System.UInt16", Type.INT);
		dotNetTypes.put("System.Int32", Type.INT);
		dotNetTypes.put("System.UInt32", Type.LONG);
		dotNetTypes.put("System.Int64", Type.LONG);
		dotNetTypes.put("System.UInt64", Type.FLOAT);
		dotNetTypes.put("System.Single", Type.FLOAT);
		dotNetTypes.put("System.Double", Type.DOUBLE);
		dotNetTypes.put("System.String", Type.STRING);
		dotNetTypes.put("System.Object", Type.OBJECT);
	}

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

	/**
	 * The Java form of a .NET element type name: '$' for the '+' of a nested type. Plain and
	 * "[]"-suffixed names stay as they are.
	 */
	public static String normalizeTypeName(String typeName) {
		return typeName.replace('+', '$');
	}

	/**
	 * The Java type of a .NET type name: "System.Int32" gives int, "System.String[]" String[],
	 * any other name the proxy class named by ClassNameMapper.toJavaName.
	 */
	public static Type toType(String dotNetType) {
		if (dotNetType.endsWith("[]"))
			return new ArrayType(toType(dotNetType.substring(0, dotNetType.length() - 2)), 1);
		Type type = (Type)dotNetTypes.get(dotNetType);
		return type != null ? type : new ObjectType(ClassNameMapper.toJavaName(dotNetType));
	}

	public static boolean isPrimitive(String dotNetType) {
		return toType(dotNetType) instanceof BasicType;
	}

	/**
	 * The name DotNetObjectBase.convertObjToJava takes for a .NET type: "java.lang.String", "[I",
	 * "[Ljava.lang.String;", or the proxy class name.
	 */
	public static String toClassName(String dotNetType) {
		Type type = toType(dotNetType);
		return type instanceof ObjectType ? ((ObjectType)type).getClassName() : type.getSignature().replace('/', '.');
	}

	/**
	 * The .NET name of a proxy class: "A.B$C" gives "A.B+C".
	 */
	public static String toNetClassName(String javaName) {
		return javaName.replace('$', '+');
	}

	/**
	 * Whether a member's modifiers, as the .NET side describes them, hold the word.
	 */
	public static boolean has(String[] modifiers, String word) {
		for (int i = 0; i < modifiers.length; i++)
			if (modifiers[i].equals(word))
				return true;
		return false;
	}

	public static boolean isStatic(String[] modifiers) {
		return has(modifiers, "static");
	}

	/**
	 * A readonly (initonly) field gets no setter.
	 */
	public static boolean isReadOnly(String[] modifiers) {
		return has(modifiers, "initonly");
	}

	/**
	 * A constant (literal) field is a public static final Java field.
	 */
	public static boolean isPublicField(String[] modifiers) {
		return has(modifiers, "literal");
	}

	public static boolean isFinal(String[] modifiers) {
		return has(modifiers, "literal") || has(modifiers, "initonly");
	}

	/**
	 * Gives a constant field its value, written by the .NET side as text ("5", "true", "x").
	 */
	public static void initializeConstant(FieldGen field, String dotNetType, String value) {
		Type type = toType(dotNetType);
		if (type == Type.BOOLEAN) field.setInitValue(Boolean.valueOf(value).booleanValue());
		else if (type == Type.BYTE) field.setInitValue(Byte.parseByte(value));
		else if (type == Type.CHAR) field.setInitValue(value.charAt(0));
		else if (type == Type.SHORT) field.setInitValue(Short.parseShort(value));
		else if (type == Type.INT) field.setInitValue(Integer.parseInt(value));
		else if (type == Type.LONG) field.setInitValue(Long.parseLong(value));
		else if (type == Type.FLOAT) field.setInitValue(Float.parseFloat(value));
		else if (type == Type.DOUBLE) field.setInitValue(Double.parseDouble(value));
	}
}
