/*
 * Writes values with BinaryFormatter into memory buffers and reads them back. reply writes a value
 * as a call result and deserializes it. bytes serializes a request map, which readRequest turns
 * into a CallbackContext whose values are read by key. Together they cover scalars, enums, object
 * ids, primitive and nested arrays, array wrappers, value objects, void results and unwrapped
 * exceptions. Malformed input must raise SerializationException.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The binary format: each value kind survives a request and a reply. */
class BinaryFormatterTest {
	static final BinaryFormatter formatter = new BinaryFormatter();

	/**
	 * A one-property bean whose name must survive inside a JNBValueObject.
	 */
	public static class Bean {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	static Object reply(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		formatter.writeResult(out, 0, 0, value);
		return formatter.deserialize(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void everyValueKindRoundTrips() {
		// The values cover null, a long of 1L << 40 that needs more than 32 bits, non-ASCII text
		// and a char, an enum constant and both kinds of object id.
		Object[] values = {null, Boolean.TRUE, Byte.valueOf((byte)-3), Character.valueOf('\u00e9'), Short.valueOf((short)-2),
			Integer.valueOf(-1), Long.valueOf(1L << 40), Float.valueOf(1.5f), Double.valueOf(-2.25), "t\u00e9xt", TimeUnit.SECONDS,
			new JNBObjID(7L, "x.Y"), new JNBDotNetObjID(8L, "N.T")};
		Map request = new HashMap();
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], reply(values[i]));
			request.put("k" + i, values[i]);
		}
		CallbackContext ctx = formatter.readRequest(new ByteArrayInputStream(bytes(request)));
		// The loop starts at 1, so the null at index 0 is checked only through reply, not as a
		// request value.
		for (int i = 1; i < values.length; i++)
			assertEquals(values[i], ctx.getValue("k" + i));
		Object[] arrays = {new boolean[] {true, false}, new byte[] {1, -1}, new char[] {'a', '\u00e9'}, new short[] {-1, 2},
			new int[] {1, -2}, new long[] {3L, -4L}, new float[] {1.5f}, new double[] {-0.5}, new String[] {"a", null},
			new Object[] {new int[][] {{1}, {2, 3}}, "s", Integer.valueOf(4)}};
		for (int i = 0; i < arrays.length; i++)
			assertArrayEquals(new Object[] {arrays[i]}, new Object[] {reply(arrays[i])});
		// An empty String[] must come back as a String[], not as an Object[].
		assertEquals(String[].class, reply(new String[0]).getClass());
	}

	static byte[] bytes(Map request) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		formatter.serialize(out, request);
		return out.toByteArray();
	}

	@Test
	void wrappersValueObjectsVoidAndExceptions() {
		JNBArrayWrapper wrapper = (JNBArrayWrapper)reply(new JNBArrayWrapper("x.Y[]", new Object[] {"a"}));
		assertEquals("x.Y[]", wrapper.getArrayTypeStr());
		assertArrayEquals(new Object[] {"a"}, (Object[])wrapper.getArray());
		Bean bean = new Bean();
		bean.setName("n");
		JNBValueObject value = (JNBValueObject)reply(new JNBValueObject(bean, true));
		assertEquals("n", ((Bean)value.getObject()).getName());
		// A void result reads back as null.
		assertEquals(null, reply(new JNBVoidResult()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The InvocationTargetException is unwrapped: the class name and message checked below are
		// those of the inner IllegalStateException.
		formatter.writeException(out, new InvocationTargetException(new IllegalStateException("inner")));
		JNBException e = (JNBException)formatter.deserialize(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("java.lang.IllegalStateException", e.getClassName());
		assertEquals("inner", e.getMessage());
		// The inner exception itself is registered in ObjectRegistry under the id the reply
		// carries; a null type name is enough for the lookup.
		assertEquals(IllegalStateException.class, ObjectRegistry.getObjectById(new JNBObjID(e.getObjID(), null)).getClass());

		// A leading byte of 99 is not a known kind.
		assertThrows(SerializationException.class, () -> formatter.deserialize(new ByteArrayInputStream(new byte[] {99})));
		// This two-byte input is rejected as well.
		assertThrows(SerializationException.class, () -> formatter.deserialize(new ByteArrayInputStream(new byte[] {5, 1})));
	}
}
