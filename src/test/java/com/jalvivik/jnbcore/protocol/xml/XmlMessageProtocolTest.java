/*
 * Checks XmlMessageProtocol, the server side of SOAP messages, against HttpFormatter as the client
 * side. For requests, the formatter serializes a map into a byte buffer and readRequest parses it.
 * For replies, writeResult or writeException writes bytes that the formatter's deserialize reads
 * back. Hand-written envelopes built by message cover input the formatter is not used for here:
 * base64 with a line break, a quoted namespace, nested value-object references and malformed
 * messages. Two tests change process-wide state through static calls: one configures the bridge
 * through TestSupport, and the other registers a by-value class in ClassRegistry.
 */
package com.jalvivik.jnbcore.protocol.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.ByValueMarker;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.TestSupport;
import com.jalvivik.jnbcore.formatters.http.HttpFormatter;
import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.serialization.soap.NamespaceResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XmlMessageProtocolTest {
	private final XmlMessageProtocol server = new XmlMessageProtocol();
	private final HttpFormatter client = new HttpFormatter();

	/**
	 * Round trip for a request. The formatter encodes the map, and readRequest turns the bytes
	 * into a CallbackContext that returns each value by its key.
	 */
	private CallbackContext request(Map values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.serialize(out, values);
		return server.readRequest(new ByteArrayInputStream(out.toByteArray()));
	}

	/** A message whose Body holds the method element with the given content, then the references. */
	private static ByteArrayInputStream message(String dispatcher, String method, String references) {
		// dispatcher becomes the namespace of the i2:m element, and method is that element's
		// content. references follow m inside Body, where an href="#ref-N" points to the element
		// with id="ref-N". The Envelope declares the xsi, xsd, SOAP-ENC, SOAP-ENV and a1 prefixes
		// so that all of these can use them.
		return new ByteArrayInputStream(("<SOAP-ENV:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a1=\"urn:a1\""
			+ " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>"
			+ "<i2:m xmlns:i2=\"" + dispatcher + "\">" + method + "</i2:m>"
			+ references + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes());
	}

	/**
	 * Wraps hand-written keys in a request addressed to the Java dispatcher.
	 */
	private CallbackContext request(String keys, String references) {
		return server.readRequest(message(XmlMessageProtocol.JAVA_DISPATCHER, keys, references));
	}

	/**
	 * Returns what the client would see for a result: writeResult encodes it and the formatter
	 * decodes it.
	 */
	private Object reply(Object result) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.writeResult(out, 1, 0, result);
		return client.deserialize(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void simpleValuesAreTypedInline() {
		Map values = new HashMap();
		// Covers each boxed primitive type except char. The string holding <, & and > must survive
		// escaping, and the empty string must come back empty rather than null.
		Object[] sent = {Integer.valueOf(-5), Short.valueOf((short)7), Long.valueOf(1L << 40), Float.valueOf(1.5f),
			Double.valueOf(2.25), Byte.valueOf((byte)-3), Boolean.TRUE, "text <&>", ""};
		for (int i = 0; i < sent.length; i++)
			values.put("v" + i, sent[i]);
		values.put("c", Character.valueOf('A'));
		// A null entry is read back as null.
		values.put("none", null);
		CallbackContext ctx = request(values);
		for (int i = 0; i < sent.length; i++)
			assertEquals(sent[i], ctx.getValue("v" + i));
		// a char goes as its code, xsd:unsignedShort, and comes back as an Integer
		assertEquals(Integer.valueOf(65), ctx.getValue("c"));
		assertNull(ctx.getValue("none"));
		// readRequest adds a soapArgs entry set to TRUE, which the sent map never held.
		assertEquals(Boolean.TRUE, ctx.getValue("soapArgs"));
	}

	@Test
	void referencedValuesGoThroughHref() {
		Map values = new HashMap();
		// Object IDs and arrays are not written inline. They travel as referenced elements and
		// come back as JNBObjID and JNBArrayWrapper.
		values.put("id", new JNBObjID(42L, "java.awt.Point"));
		values.put("ints", new int[] {1, 2});
		// Each row of a nested array comes back as its own JNBArrayWrapper; rows[1] wraps {"b",
		// "c"}.
		values.put("names", new String[][] {{"a"}, {"b", "c"}});
		// The Object array mixes inline values with an object ID whose class name is null.
		values.put("args", new Object[] {"x", Integer.valueOf(3), new JNBObjID(43L, null)});
		CallbackContext ctx = request(values);
		JNBObjID id = (JNBObjID)ctx.getValue("id");
		assertEquals(42L, id.getObjID());
		assertEquals("java.awt.Point", id.getClassName());
		JNBArrayWrapper ints = (JNBArrayWrapper)ctx.getValue("ints");
		assertEquals("int[]", ints.getArrayTypeStr());
		assertArrayEquals(new int[] {1, 2}, (int[])ints.getArray());
		JNBArrayWrapper names = (JNBArrayWrapper)ctx.getValue("names");
		assertEquals("java.lang.String[][]", names.getArrayTypeStr());
		Object[] rows = (Object[])names.getArray();
		assertArrayEquals(new String[] {"b", "c"}, (String[])((JNBArrayWrapper)rows[1]).getArray());
		Object[] args = (Object[])((JNBArrayWrapper)ctx.getValue("args")).getArray();
		assertEquals(Arrays.asList("x", Integer.valueOf(3)), Arrays.asList(args).subList(0, 2));
		assertEquals(43L, ((JNBObjID)args[2]).getObjID());
	}

	@Test
	void mappedValueObjectsAreRebuilt() {
		ArrayList list = new ArrayList(Arrays.asList("a", "b"));
		HashMap map = new HashMap();
		map.put("k", Integer.valueOf(1));
		// Each value is sent wrapped in a JNBValueObject; the object unwrapped from the reply must
		// equal the one sent.
		Object[] sent = {new Date(1234567L), list, map, new BigDecimal("12.50")};
		for (int i = 0; i < sent.length; i++)
			assertEquals(sent[i], ((JNBValueObject)reply(new JNBValueObject(sent[i], false))).getObject());
	}

	@Test
	void repliesGiveResultVoidOrException() {
		assertEquals("done", reply("done"));
		// A void result and a null result both decode to null on the client.
		assertNull(reply(new JNBVoidResult()));
		assertNull(reply(null));
		// assertSame requires the decoded reply to be the very same instance that was written.
		assertSame(IsoFields.DAY_OF_QUARTER, reply(IsoFields.DAY_OF_QUARTER));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The exception is wrapped in an InvocationTargetException, but the reply carries the
		// cause's class name and message, not the wrapper's.
		server.writeException(out, new InvocationTargetException(new IllegalStateException("broken")));
		JNBException e = (JNBException)client.deserialize(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("java.lang.IllegalStateException", e.getClassName());
		assertEquals("broken", e.getMessage());
		assertTrue(e.getStackTraceText().startsWith("java.lang.IllegalStateException: broken"));
	}

	/**
	 * Outer and Inner are by-value classes with Get_/Set_ property accessors. The test below fills
	 * Outer's Inner property from a nested .NET value object.
	 */
	public static class Outer implements ByValueMarker {
		public Inner inner;
		public Inner Get_Inner() { return inner; }
		public void Set_Inner(Inner value) { inner = value; }
	}

	public static class Inner implements ByValueMarker {
		public int n;
		public int Get_N() { return n; }
		public void Set_N(int value) { n = value; }
	}

	@Test
	void aDotNetValueObjectInAPropertyIsSetAsItsObject() throws Exception {
		TestSupport.configure("dotNetSide.serverType=tcp", "dotNetSide.port=1");
		// The template has four slots: the ref id, the class name, the property name, and the rest
		// of value1's opening tag with its content. ref-1 is an Outer whose Inner points to ref-2,
		// and ref-2 is an Inner with N set to int 7.
		String valueObject = "<a1:JNBDotNetValueObject id=\"ref-%d\"><coreObjectClassName>%s</coreObjectClassName>"
			+ "<numFields>1</numFields><name1>%s</name1><value1 %s</value1></a1:JNBDotNetValueObject>";
		Object reply = client.deserialize(message(XmlMessageProtocol.DOTNET_DISPATCHER, "<return href=\"#ref-1\"/>",
			String.format(valueObject, 1, Outer.class.getName(), "Inner", "href=\"#ref-2\">")
			+ String.format(valueObject, 2, Inner.class.getName(), "N", "xsi:type=\"xsd:int\">7")));
		// The nested JNBDotNetValueObject is set into the property as the Inner it wraps, so
		// inner.n reads 7.
		assertEquals(7, ((Outer)((JNBDotNetValueObject)reply).getObject()).inner.n);
	}

	@Test
	void anArrayOfJavaByValueObjectsComesBackAsThoseObjects() {
		ClassRegistry.addByValueClass(Inner.class, false);
		Inner inner = new Inner();
		inner.n = 5;
		// Once Inner is registered, an Inner[] result comes back as a real Inner[] holding n = 5,
		// not as wrappers.
		assertEquals(5, ((Inner[])reply(new Inner[] {inner}))[0].n);
	}

	@Test
	void base64WithLineBreaksGivesBytes() {
		// The decoder must skip the newline inside the base64 text so that both parts join into
		// the five bytes asserted below.
		CallbackContext ctx = request("<threadID href=\"#ref-1\"/>",
			"<SOAP-ENC:Array id=\"ref-1\" xsi:type=\"SOAP-ENC:base64\">AQID\nBAU=</SOAP-ENC:Array>");
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[])ctx.getValue("threadID"));
	}

	@Test
	void aQuotedNamespaceNamesThePackageAndIsRegistered() {
		// The namespace value keeps its quotes. Its java.lang segment names the package, so
		// a4:Integer resolves to java.lang.Integer. Reading it registers that exact quoted string
		// as Integer's namespace.
		String ns = "\"http://schemas.microsoft.com/clr/nsassem/java.lang/mscorlib\"";
		CallbackContext ctx = request("<v xsi:type=\"a4:Integer\" xmlns:a4='" + ns + "'>42</v>", "");
		assertEquals(Integer.valueOf(42), ctx.getValue("v"));
		assertEquals(ns, NamespaceResolver.getNamespace(Integer.class));
	}

	@Test
	void malformedMessagesAreRefused() {
		// Refused in turn: an href with no element of that id, an xsi:null attribute of "0", and
		// an Envelope with no namespaces and no Body.
		assertThrows(SerializationException.class, () -> request("<v href=\"#ref-9\"/>", ""));
		assertThrows(SerializationException.class, () -> request("<v xsi:null=\"0\"/>", ""));
		assertThrows(SerializationException.class,
			() -> server.readRequest(new ByteArrayInputStream("<Envelope/>".getBytes())));
	}
}
