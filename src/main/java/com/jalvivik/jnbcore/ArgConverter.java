/*
 * Converts argument values to the Java objects and arrays named by JVM-style type signatures,
 * whose first character is one of Z, B, C, S, I, J, F, D, L or [. The incoming values may be
 * strings, boxed primitives, wrappers or handles. convertArgs pairs each signature with the value
 * at the same index and passes the pair to convert. convert unwraps a JNBArrayWrapper, chooses a
 * branch by the first character of the signature, and sends arrays to convertArray. convertArray
 * calls convert again for each element of an object array or nested array and stores the results
 * in a new array whose component class comes from ClassRegistry.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Array;

/**
* ArgConverter is used to convert single or multiple arguments to the Java types
* named by their type signatures.
*/

public final class ArgConverter implements ObjectHandleSource, BridgeThrowable
{

	/**
	* Used to convert an array of values to their Java equivalent.
	* @param signatures The type signature string of each value.
	* @param values The array of values to convert.
	*/
	public static Object[] convertArgs(Object[] signatures, Object[] values) throws ConversionException, CallbackException {
		// Signature i is matched with value i, so the two arrays must have the same length; a
		// signature that is not a String throws ClassCastException outside convert's wrapping.
		if (signatures.length != values.length) {
			throw new ConversionException(MessageBundle.getMessage("ARGCONVERTER_CONVERTARGS"));
		}

		Object[] javaArgs = new Object[signatures.length];
		for (int i = 0; i < signatures.length; i++) {
			javaArgs[i] = ArgConverter.convert((String)signatures[i], values[i]);
		}
		return javaArgs;
	}

	/**
	* Used to convert a single value to its Java equivalent.
	* @param type A string representation of the type for the given value.
	* @param value The value to convert.
	*/
	public static Object convert(String type, Object value) throws ConversionException, CallbackException {

		// this cast should never fail
		if (value != null && (value instanceof JNBArrayWrapper))
		{
			// The array is unwrapped so that the array branches receive the real array; with a
			// scalar signature the unwrapped array then fails the String cast below.
			value = ((JNBArrayWrapper)value).getArray();
		}

		try
		{
			// An empty or null type makes this line throw, and the generic catch at the end turns
			// that into a ConversionException.
			char typeChar = type.charAt(0);

			switch (typeChar) {

				case 'Z':
				{
					if (value instanceof Boolean)
						return value;
					// Boxed values pass through unchanged; any other value must be a String, and a
					// null String gives false, because the Boolean(String) constructor is true
					// only for "true" ignoring case.
					return new Boolean((String)value);
				}
				case 'B':
				{
					if (value instanceof Byte)
						return value;
					// An out-of-range string such as "300" throws NumberFormatException, and a
					// value of another boxed type, such as an Integer, fails the cast; both are
					// reported as ConversionException.
					return new Byte((String)value);
				}
				case 'C':
				{
					if (value instanceof Character) {
						return value;
					}
					// A char may arrive as an Integer code; the cast keeps only the low 16 bits,
					// so 65601 becomes 65601 - 65536 = 65, which is 'A'.
					if (value instanceof Integer) {
						char ch = (char)((Integer)value).intValue();
						return new Character(ch);
					}
					// A string such as "65" is parsed as an int and then cast, giving 'A'.
					char ch = (char)new Integer((String)value).intValue();
					return new Character(ch);
				}
				case 'S':
				{
					if (value instanceof Short)
						return value;
					return new Short((String)value);
				}
				case 'I':
				{

					if (value instanceof Integer)
						return value;

					return new Integer((String)value);
				}
				case 'J':
				{
					if (value instanceof Long)
						return value;
					return new Long((String)value);
				}
				case 'F':
				{
					if (value instanceof Float)
						return value;
					return new Float((String)value);
				}
				case 'D':
				{
					if (value instanceof Double)
						return value;
					return new Double((String)value);
				}
				case 'L':
				{
					// Only object signatures accept null; for a primitive signature, a null value
					// fails in the wrapper constructor.
					if (value == null)
					{
						return null;
					}
					// For "Ljava.lang.String;" the value must already be a String, otherwise the
					// cast throws and becomes a ConversionException.
					if (type.substring(1).equals("java.lang.String;"))
					{
						return (String)value;
					}
					// A String passes through unchanged for any other object signature.
					if (value instanceof String)
					{
						return value;
					}
					if (value.getClass().isArray())
					{
						// Here type.charAt(1) is part of a class name, for example 'j' in
						// "Ljava.util.List;", so convertArray falls to its default branch and uses
						// the array's runtime class name instead.
						return convertArray(type, value);
					}
					if (value instanceof CallbackDescriptor)
					{
						// CallbackException thrown while building the proxy is rethrown as it is
						// by the second catch below.
						return (CallbackFactory.createProxy((CallbackDescriptor)value));
					}
					if (value instanceof JNBValueObject)
					{
						return ((JNBValueObject)value).getObject();
					}
					if (value instanceof JNBObjID)
					{
						// Object handles are resolved through ObjectRegistry to the live object
						// they refer to.
						return ObjectRegistry.getObjectById((JNBObjID)value);
					}
					return value;
				}
				case '[': {
					return convertArray(type, value);
				}
				default:
				{
					throw new ConversionException(new StringBuffer().append(MessageBundle.getMessage("ARGCONVERTER_CONVERTONEARG") + " ").append(type).toString());
				}
			}
		}
		catch (ConversionException e) {
			// Both checked types are rethrown here so that the generic catch below does not wrap
			// them again and change their type.
			throw e;
		}
		catch (CallbackException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ConversionException(e.toString());
		}
	}

	/**
	 * The second character of the type is the component signature, for example 'I' in "[I" or 'L'
	 * in "[Lcom.x.Foo;".
	 */
	private static Object convertArray(String type, Object arrayValue) throws ConversionException, CallbackException {
		if (arrayValue == null) {
			return arrayValue;
		}

		switch (type.charAt(1)) {
			case 'Z':
				{
				// Primitive arrays are returned as they are, and nothing checks that their
				// component type matches the signature.
				return arrayValue;
			}
			case 'B':
				{
				return arrayValue;
			}
			case 'C': {
				Class arrayClass = arrayValue.getClass();
				Class arrayComponentClass = arrayClass.getComponentType();
				// An int[] sent for a char[] signature is narrowed element by element; any other
				// array is returned as it is.
				if (arrayComponentClass == Integer.TYPE) {
					return toCharArrayFromInts((int[])arrayValue);
				}
				else {
					return arrayValue;
				}
			}
			case 'S':
				{
				return arrayValue;
			}
			case 'I':
				{
				return arrayValue;
			}
			case 'J':
				{
				return arrayValue;
			}

			case 'F':
				{
				return arrayValue;
			}
			case 'D':
				{
				return arrayValue;
			}

			case 'L':
				{
					int length = Array.getLength(arrayValue);
					// objectType is the component signature, for example "Lcom.x.Foo;" when type
					// is "[Lcom.x.Foo;".
					String objectType = type.substring(1);
					if (objectType.equals("Ljava.lang.String;")) {
						// String arrays are copied into a new String[] rather than converted
						// element by element.
						return toStringArray(arrayValue);
					}

					Object newArr = null;

					try {
						// Removing the leading 'L' and the trailing ';' leaves "com.x.Foo"; a
						// JNBObjID component becomes java.lang.Object so that the objects looked
						// up for each handle fit into the array.
						newArr = Array.newInstance(ClassRegistry.getClass(replaceObjIdType(objectType.substring(1, objectType.length()-1)), Thread.currentThread().getContextClassLoader()), length);
					}
					catch (java.lang.ClassNotFoundException e) {
						throw new ConversionException(MessageBundle.getMessage("ARGCONVERTER_CONVERTARRAY_2") + " " + e.getMessage());
					}

					for (int i = 0; i < length; i++) {
						Object currentObj = Array.get(arrayValue,i);
						Object convertedObj = null;
						// Each element is converted with the component signature, so handles,
						// callbacks and value objects inside the array are resolved one by one.
						convertedObj = ArgConverter.convert(type.substring(1), currentObj);
						Array.set(newArr, i, convertedObj);
					}

					return newArr;
				}
			case '[':
				{
					int length = Array.getLength(arrayValue);
					String objectType = type.substring(1);

					Object newArr = null;

					try {
						// The component signature is passed as it is, so "[[I" asks ClassRegistry
						// for "[I" and builds an array of rows.
						newArr = Array.newInstance(ClassRegistry.getClass(replaceObjIdType(objectType), Thread.currentThread().getContextClassLoader()), length);
					}
					catch (java.lang.ClassNotFoundException e) {
						throw new ConversionException(MessageBundle.getMessage("ARGCONVERTER_CONVERTARRAY_1") + " " + e.getMessage());
					}

					for (int i = 0; i < length; i++) {
						Object currentObj = Array.get(arrayValue,i);
						Object convertedObj = null;
						// Each row goes through convert, so a row that came in its own
						// JNBArrayWrapper (as SOAP writes every array) is unwrapped too.
						convertedObj = ArgConverter.convert(type.substring(1), currentObj);
						Array.set(newArr, i, convertedObj);
					}

					return newArr;
				}

			default:
				// For an array value, the runtime class name begins with '[' followed by a
				// signature letter, for example "[Ljava.lang.Object;", so the retry lands on one
				// of the cases above.
				return convertArray(arrayValue.getClass().getName(), arrayValue);
		}
	}


	// converts ints into chars
	private static char[] toCharArrayFromInts(int[] intArr) {
		int length = intArr.length;

		char[] charArr = new char[length];

		for (int i = 0; i < length; i++) {
			// The cast keeps the low 16 bits of each int, as in the scalar 'C' case.
			charArr[i] = (char)intArr[i];
		}

		return charArr;
	}


	private static String replaceObjIdType(String signature)
	{
		int startIndex = signature.indexOf("com.jalvivik.jnbcore.JNBObjID");

		// A signature that does not contain the handle type is returned unchanged.
		if (startIndex == -1) {
			return signature;
		}

		String preString = signature.substring(0, startIndex);
		// 29 is the length of "com.jalvivik.jnbcore.JNBObjID"; only its first occurrence is
		// replaced, e.g. "[Lcom.jalvivik.jnbcore.JNBObjID;" gives "[Ljava.lang.Object;".
		String postString = signature.substring(startIndex + 29);
		return preString + "java.lang.Object" + postString;
	}

	private static int[] toIntArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		int[] intArr = new int[length];

		for (int i = 0; i < length; i++) {
			intArr[i] = Integer.parseInt((String)Array.get(arrayValue,i));
		}

		return intArr;
	}

	// anything other than "true" (ignoring case) becomes false
	private static boolean[] toBooleanArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		boolean[] booleanArr = new boolean[length];

		for (int i = 0; i < length; i++) {
			if (((String)Array.get(arrayValue,i)).equalsIgnoreCase("true")) {
				booleanArr[i] = true;
			}
			else {
				booleanArr[i] = false;
			}
		}

		return booleanArr;
	}

	private static byte[] toByteArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		byte[] byteArr = new byte[length];

		for (int i = 0; i < length; i++) {
			byteArr[i] = Byte.parseByte((String)Array.get(arrayValue,i));
		}

		return byteArr;
	}

	private static char[] toCharArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		char[] charArr = new char[length];

		for (int i = 0; i < length; i++) {
			String strObj = (String)Array.get(arrayValue, i);
			Integer intObj = new Integer(strObj);
			charArr[i] = (char)intObj.intValue();
		}

		return charArr;
	}

	private static short[] toShortArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		short[] shortArr = new short[length];

		for (int i = 0; i < length; i++) {
			shortArr[i] = Short.parseShort((String)Array.get(arrayValue,i));
		}

		return shortArr;
	}

	private static long[] toLongArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		long[] longArr = new long[length];

		for (int i = 0; i < length; i++) {
			longArr[i] = Long.parseLong((String)Array.get(arrayValue,i));
		}

		return longArr;
	}

	private static float[] toFloatArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		float[] floatArr = new float[length];

		for (int i = 0; i < length; i++) {
			floatArr[i] = Float.parseFloat((String)Array.get(arrayValue,i));
		}

		return floatArr;
	}

	private static double[] toDoubleArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		double[] doubleArr = new double[length];

		for (int i = 0; i < length; i++) {
			doubleArr[i] = Double.parseDouble((String)Array.get(arrayValue,i));
		}

		return doubleArr;
	}


	private static String[] toStringArray(Object arrayValue) {
		int length = Array.getLength(arrayValue);

		String[] strArr = new String[length];

		for (int i = 0; i < length; i++) {
			Object currentObj = Array.get(arrayValue,i);
			// Null elements stay null, and a non-String element throws ClassCastException.
			strArr[i] = (String)currentObj;
		}

		return strArr;
	}

}
