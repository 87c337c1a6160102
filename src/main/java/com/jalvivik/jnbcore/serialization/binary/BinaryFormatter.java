/*
 * Encodes and decodes the bridge's binary messages: a request is a count of string-keyed tagged
 * values, and a reply is a single tagged value. On the server side, readRequest decodes the whole
 * map and copies it into an ObjectStore, while writeResult and writeException encode one value. On
 * the client side, serialize writes the map and deserialize reads one value back. Every value
 * passes through writeValue or readValue, which recurse for arrays, wrappers, by-value fields and
 * callback interface lists, so the writer and reader branches must keep the same tags and field
 * order. The class has no fields, and each call wraps the given stream anew.
 */
package com.jalvivik.jnbcore.serialization.binary;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.CallbackDescriptor;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.TypeLoader;
import com.jalvivik.jnbcore.convert.ObjectStore;
import com.jalvivik.jnbcore.dotnet.DotNetDataInputStream;
import com.jalvivik.jnbcore.dotnet.DotNetDataOutputStream;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The binary format of the bridge, without its JNB4 frame. A request is a map: its entry count,
 * then each key and tagged value. A reply is one tagged value: the result, the void result, or
 * an exception. A tagged value is a type byte, then the value's data, little-endian as
 * DotNetDataInputStream reads it. The servers use it as their MessageProtocol, DotNetSideProxy as
 * its Formatter.
 */
public final class BinaryFormatter implements MessageProtocol, Formatter, BridgeThrowable {

	/**
	 * Tags 1 to 8 follow the order of PRIMITIVE_ARRAYS, so a primitive array's tag can be computed
	 * from its position in that table.
	 */
	static final int NULL = 0, BOOLEAN = 1, BYTE = 2, CHAR = 3, SHORT = 4, INT = 5, LONG = 6,
		FLOAT = 7, DOUBLE = 8, STRING = 9;
	/** A primitive array's tag is ARRAY + the tag of its elements. */
	static final int ARRAY = 10;
	/**
	 * Object tags start at 20, above the highest primitive array tag (ARRAY + DOUBLE = 18), so no
	 * two kinds share a tag.
	 */
	static final int OBJECT_ARRAY = 20, OBJ_ID = 21, DOTNET_OBJ_ID = 22, ARRAY_WRAPPER = 23,
		VALUE_OBJECT = 24, DOTNET_VALUE_OBJECT = 25, VOID = 26, EXCEPTION = 27, ENUM = 28,
		CALLBACK_DESCRIPTOR = 29, DOTNET_CALLBACK = 30;

	/**
	 * Position i holds the array class whose element tag is i + 1. For example, int[] sits at
	 * index 4, giving tag 5, so it is written as byte 15.
	 */
	private static final Class[] PRIMITIVE_ARRAYS = {boolean[].class, byte[].class, char[].class,
		short[].class, int[].class, long[].class, float[].class, double[].class};

	public BinaryFormatter() {
	}

	/**
	 * The flag is taken for the shared-memory handler; the encoding does not depend on it.
	 */
	public BinaryFormatter(boolean flag) {
	}

	// MessageProtocol: the server side

	public CallbackContext readRequest(InputStream in) throws SerializationException {
		// The keys come from readString, so each is a String or null. A key repeated in the
		// message keeps only its last value, because the HashMap overwrites earlier ones.
		ObjectStore request = new ObjectStore();
		Map entries = (Map)deserializeMap(in);
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			request.putValue((String)entry.getKey(), entry.getValue());
		}
		return request;
	}

	/**
	 * objectId and methodId are not written; only the tagged value goes out. An IOException
	 * survives only as the text of a SerializationException.
	 */
	public void writeResult(OutputStream out, int objectId, int methodId, Object result) throws SerializationException {
		try {
			writeValue(output(out), result);
		} catch (IOException e) {
			throw new SerializationException(e.toString());
		}
	}

	/**
	 * A Java exception goes as its class name, message, stack trace and the id it gets in the
	 * ObjectRegistry; the target of an InvocationTargetException is sent in its place.
	 */
	public void writeException(OutputStream out, Throwable error) throws SerializationException {
		// The converted error is written as an ordinary reply, so the reader tells it from a
		// result only by its EXCEPTION tag.
		JNBException sent = JNBException.of(error);
		writeResult(out, 0, 0, sent);
	}

	// Formatter: the client side

	public void serialize(OutputStream out, Map callInfo) {
		try {
			DotNetDataOutputStream data = output(out);
			// The count goes first, and deserializeMap reads exactly that many key and value
			// pairs, so the map must not change while it is written.
			data.writeInt(callInfo.size());
			for (Iterator it = callInfo.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				writeString(data, (String)entry.getKey());
				writeValue(data, entry.getValue());
			}
		} catch (IOException e) {
			throw new SerializationException(e.toString());
		}
	}

	public Object deserialize(InputStream in) {
		try {
			Object value = readValue(new DotNetDataInputStream(new DataInputStream(in)));
			// A void reply and a null reply both reach the caller as null, so the two cannot be
			// told apart here.
			return value instanceof JNBVoidResult ? null : value;
		} catch (IOException e) {
			throw new SerializationException(e.toString());
		}
	}

	private Object deserializeMap(InputStream in) {
		try {
			DotNetDataInputStream data = new DotNetDataInputStream(new DataInputStream(in));
			// A count of zero or below leaves the loop unrun and gives an empty map.
			int count = data.readInt();
			HashMap map = new HashMap();
			for (int i = 0; i < count; i++) {
				String key = readString(data);
				map.put(key, readValue(data));
			}
			return map;
		} catch (IOException e) {
			throw new SerializationException(e.toString());
		}
	}

	// Values

	private static DotNetDataOutputStream output(OutputStream out) {
		return new DotNetDataOutputStream(new DataOutputStream(out));
	}

	private static void writeString(DotNetDataOutputStream out, String s) throws IOException {
		// Length -1 marks null, which keeps it distinct from the empty string with length 0.
		// readString treats any negative length as null.
		if (s == null) {
			out.writeInt(-1);
		} else {
			// The length counts chars, not bytes: "ab" is written as 2 followed by two chars.
			out.writeInt(s.length());
			out.writeChars(s);
		}
	}

	private static String readString(DotNetDataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			return null;
		char[] chars = new char[length];
		in.readChars(chars);
		return new String(chars);
	}

	/**
	 * The checks run in order: boxed simple types, primitive arrays, object arrays, enums, then
	 * the bridge's wrapper types. Anything else is wrapped and written again.
	 */
	private static void writeValue(DotNetDataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL);
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean(((Boolean)value).booleanValue());
		} else if (value instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte(((Byte)value).byteValue());
		} else if (value instanceof Character) {
			out.writeByte(CHAR);
			out.writeLittleEndianShort(((Character)value).charValue());
		} else if (value instanceof Short) {
			out.writeByte(SHORT);
			out.writeLittleEndianShort(((Short)value).shortValue());
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			out.writeInt(((Integer)value).intValue());
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong(((Long)value).longValue());
		} else if (value instanceof Float) {
			out.writeByte(FLOAT);
			out.writeFloat(((Float)value).floatValue());
		} else if (value instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble(((Double)value).doubleValue());
		} else if (value instanceof String) {
			out.writeByte(STRING);
			writeString(out, (String)value);
		} else if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
			// For a double[], indexOf gives 7, so elementTag is 8 and byte 18 is written.
			int elementTag = java.util.Arrays.asList(PRIMITIVE_ARRAYS).indexOf(value.getClass()) + 1;
			out.writeByte(ARRAY + elementTag);
			out.writeInt(Array.getLength(value));
			out.writeArray(value, elementTag);
		} else if (value instanceof Object[]) {
			out.writeByte(OBJECT_ARRAY);
			// The component class name lets the reader rebuild an array of the same class. An
			// unknown name falls back to Object[] when read.
			writeString(out, value.getClass().getComponentType().getName());
			Object[] elements = (Object[])value;
			out.writeInt(elements.length);
			for (int i = 0; i < elements.length; i++)
				writeValue(out, elements[i]);
		} else if (value instanceof Enum) {
			out.writeByte(ENUM);
			// getDeclaringClass gives the enum type even for a constant with its own body, so
			// Enum.valueOf on the reader's side finds it.
			writeString(out, ((Enum)value).getDeclaringClass().getName());
			writeString(out, ((Enum)value).name());
		} else if (value instanceof JNBObjID) {
			out.writeByte(OBJ_ID);
			out.writeLong(((JNBObjID)value).getObjID());
			writeString(out, ((JNBObjID)value).getClassName());
		} else if (value instanceof JNBDotNetObjID) {
			out.writeByte(DOTNET_OBJ_ID);
			out.writeLong(((JNBDotNetObjID)value).getObjID());
			writeString(out, ((JNBDotNetObjID)value).getClassName());
		} else if (value instanceof JNBArrayWrapper) {
			out.writeByte(ARRAY_WRAPPER);
			writeString(out, ((JNBArrayWrapper)value).getArrayTypeStr());
			writeValue(out, ((JNBArrayWrapper)value).getArray());
		} else if (value instanceof JNBValueObject) {
			JNBValueObject valueObject = (JNBValueObject)value;
			out.writeByte(VALUE_OBJECT);
			writeString(out, valueObject.getObject().getClass().getName());
			// The flag tells readFields whether to set the values through setters or through
			// public fields.
			out.writeBoolean(valueObject.isJavaBean());
			writeFields(out, valueObject.getFields());
		} else if (value instanceof JNBDotNetValueObject) {
			out.writeByte(DOTNET_VALUE_OBJECT);
			writeString(out, ((JNBDotNetValueObject)value).getObject().getClass().getName());
			writeFields(out, ((JNBDotNetValueObject)value).getFields());
		} else if (value instanceof JNBVoidResult) {
			out.writeByte(VOID);
		} else if (value instanceof JNBException) {
			JNBException error = (JNBException)value;
			out.writeByte(EXCEPTION);
			writeString(out, error.getClassName());
			writeString(out, error.getMessage());
			writeString(out, error.getStackTraceText());
			out.writeLong(error.getObjID());
		} else if (value instanceof CallbackDescriptor) {
			CallbackDescriptor callback = (CallbackDescriptor)value;
			out.writeByte(CALLBACK_DESCRIPTOR);
			out.writeBoolean(callback.isCallbackProxy());
			out.writeLong(callback.getProxyId());
			// The interface names go as a nested value, normally an OBJECT_ARRAY of strings, which
			// the reader casts back to String[].
			writeValue(out, callback.getInterfaceNames());
			writeString(out, callback.getClassName());
		} else if (value instanceof JNBDotNetCallback) {
			JNBDotNetCallback callback = (JNBDotNetCallback)value;
			out.writeByte(DOTNET_CALLBACK);
			// The order (flag, id, interface, class name) is the order the DOTNET_CALLBACK case
			// reads it back in.
			out.writeBoolean(callback.isSync);
			out.writeLong(callback.callbackID);
			writeString(out, callback.theInterface);
			writeString(out, callback.theClassName);
		} else {
			// a Java object not yet wrapped, such as a field of a by-value object
			Object wrapped = ObjectRegistry.wrapForDotNet(value);
			// An unchanged result means no wrapper applies. Throwing here prevents writeValue from
			// recursing on the same object forever.
			if (wrapped == value)
				throw new SerializationException("Cannot write " + value.getClass().getName());
			writeValue(out, wrapped);
		}
	}

	/**
	 * The count and then the name and value pairs, read back in the same order by readFields.
	 */
	private static void writeFields(DotNetDataOutputStream out, HashMap fields) throws IOException {
		out.writeInt(fields.size());
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			writeString(out, (String)entry.getKey());
			writeValue(out, entry.getValue());
		}
	}

	private static Object readValue(DotNetDataInputStream in) throws IOException {
		// The tag is read unsigned, so a byte above 127 reaches the default case as an unknown tag
		// rather than as a negative number.
		int tag = in.readUnsignedByte();
		switch (tag) {
			case NULL: return null;
			case BOOLEAN: return Boolean.valueOf(in.readBoolean());
			case BYTE: return Byte.valueOf(in.readByte());
			case CHAR: return Character.valueOf((char)in.readLittleEndianShort());
			case SHORT: return Short.valueOf(in.readLittleEndianShort());
			case INT: return Integer.valueOf(in.readInt());
			case LONG: return Long.valueOf(in.readLong());
			case FLOAT: return Float.valueOf(in.readFloat());
			case DOUBLE: return Double.valueOf(in.readDouble());
			case STRING: return readString(in);
			case ARRAY + BOOLEAN: return in.readBooleanArray(in.readInt());
			case ARRAY + BYTE: return in.readByteArray(in.readInt());
			case ARRAY + CHAR: return in.readCharArray(in.readInt());
			case ARRAY + SHORT: return in.readShortArray(in.readInt());
			case ARRAY + INT: return in.readIntArray(in.readInt());
			case ARRAY + LONG: return in.readLongArray(in.readInt());
			case ARRAY + FLOAT: return in.readFloatArray(in.readInt());
			case ARRAY + DOUBLE: return in.readDoubleArray(in.readInt());
			case OBJECT_ARRAY: {
				// An unknown component class gives Object[], and a negative length throws before
				// any allocation.
				Class componentType = loadClass(readString(in), Object.class);
				int length = in.readInt();
				if (length < 0)
					throw new SerializationException("Invalid array length: " + length);
				Object[] array = (Object[])Array.newInstance(componentType, length);
				for (int i = 0; i < length; i++) {
					Object element = readValue(in);
					// fail always throws; its return type only lets it sit in the expression. For
					// example, a String arriving in an Integer[] throws "java.lang.String in an
					// array of java.lang.Integer". A null element is always accepted.
					array[i] = componentType.isInstance(element) || element == null ? element : fail(componentType, element);
				}
				return array;
			}
			case ENUM: {
				// No fallback is given, so an unknown enum class throws. Enum.valueOf throws
				// IllegalArgumentException for an unknown constant name.
				Class enumClass = loadClass(readString(in), null);
				return Enum.valueOf(enumClass, readString(in));
			}
			// Java evaluates arguments left to right, so the id is read before the class name,
			// matching the writer.
			case OBJ_ID: return new JNBObjID(in.readLong(), readString(in));
			case DOTNET_OBJ_ID: return new JNBDotNetObjID(in.readLong(), readString(in));
			// The type string is read before the nested value, in the order writeValue wrote them.
			case ARRAY_WRAPPER: return new JNBArrayWrapper(readString(in), readValue(in));
			case VALUE_OBJECT: {
				Class valueClass = loadClass(readString(in), null);
				boolean isJavaBean = in.readBoolean();
				// A Java bean is filled through its setters, with each getter giving the parameter
				// type. Any other class is filled through its public fields.
				return new JNBValueObject(readFields(in, valueClass, isJavaBean ? "get" : null, "set"), isJavaBean);
			}
			case DOTNET_VALUE_OBJECT:
				// A .NET value proxy is always filled through its Get_ and Set_ accessors, never
				// through fields.
				return new JNBDotNetValueObject(readFields(in, loadClass(readString(in), null), "Get_", "Set_"));
			case VOID: return new JNBVoidResult();
			case EXCEPTION: {
				String className = readString(in);
				String message = readString(in);
				// The class name and message are read into locals first because the constructor
				// takes its arguments in a different order from the stream (class, message, stack
				// trace, id).
				return new JNBException(message, readString(in), in.readLong(), className);
			}
			case CALLBACK_DESCRIPTOR: {
				boolean isSync = in.readBoolean();
				long callbackID = in.readLong();
				// The reader's first flag receives what the writer sent from isCallbackProxy, and
				// the id receives getProxyId.
				return new CallbackDescriptor(isSync, callbackID, (String[])readValue(in), readString(in));
			}
			case DOTNET_CALLBACK: {
				boolean isSync = in.readBoolean();
				long callbackID = in.readLong();
				String theInterface = readString(in);
				return new JNBDotNetCallback(isSync, callbackID, theInterface, readString(in));
			}
			default:
				throw new SerializationException("Unknown type tag " + tag);
		}
	}

	/**
	 * Always throws. It returns Object only so it can be used inside an expression.
	 */
	private static Object fail(Class componentType, Object element) {
		throw new SerializationException(element.getClass().getName() + " in an array of " + componentType.getName());
	}

	/**
	 * Builds the object of a by-value class and sets what was sent: public fields, or given the
	 * accessors' prefixes the setters, set&lt;name&gt; of a Java bean or Set_&lt;name&gt; of the
	 * proxy of a .NET value (FieldGenerator). An object id stands for the registered object, a value
	 * object for its object.
	 */
	private static Object readFields(DotNetDataInputStream in, Class valueClass, String get, String set) throws IOException {
		// The class needs a no-argument constructor. Any reflection failure below is wrapped with
		// the class name.
		int count = in.readInt();
		try {
			Object result = valueClass.getDeclaredConstructor().newInstance();
			for (int i = 0; i < count; i++) {
				String name = readString(in);
				Object fieldValue = readValue(in);
				// A registered Java object replaces its id, and a value object is replaced by its
				// object, so the setter or field receives the plain object.
				if (fieldValue instanceof JNBObjID)
					fieldValue = ObjectRegistry.getObjectById((JNBObjID)fieldValue);
				else if (fieldValue instanceof JNBValueObject)
					fieldValue = ((JNBValueObject)fieldValue).getObject();
				else if (fieldValue instanceof JNBDotNetValueObject)
					fieldValue = ((JNBDotNetValueObject)fieldValue).getObject();
				if (get != null) {
					// The name is used exactly as sent. For example, field "Name" with prefix
					// "get" finds getName(); if that returns String, setName(String) is then
					// called.
					Method getter = valueClass.getMethod(get + name, new Class[0]);
					valueClass.getMethod(set + name, new Class[] {getter.getReturnType()}).invoke(result, new Object[] {fieldValue});
				} else {
					// getField finds only public fields, including inherited ones.
					Field field = valueClass.getField(name);
					field.set(result, fieldValue);
				}
			}
			return result;
		} catch (IOException e) {
			// Stream errors keep their IOException type. All other exceptions become a
			// SerializationException.
			throw e;
		} catch (Exception e) {
			throw new SerializationException(valueClass.getName() + ": " + e);
		}
	}

	/**
	 * A name in a message is looked up as the dispatcher looks names up (TypeLoader), so the proxy
	 * classes generated for .NET types are found too.
	 */
	private static Class loadClass(String name, Class fallback) {
		try {
			// The fallback is used only when it is non-null. Object arrays pass Object.class,
			// while enums and value classes pass null, so an unknown name throws for them.
			return TypeLoader.loadClass(name);
		} catch (ClassNotFoundException e) {
			if (fallback != null)
				return fallback;
			throw new SerializationException("Class not found: " + name);
		}
	}
}
