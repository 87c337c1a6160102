/*
 * Drives the Java side over tcp with a server started once by TestSupport.tcpClient, whose port is
 * read back from the configuration, and one DotNetStandIn client shared by all tests. Requests are
 * text, with name = storing a result and #name or @name passing it back in later requests. The
 * tests run a sequence of calls, check that an object released twice is found until its last
 * release is drained, check that dispatcher errors come back as JNBException replies, and, through
 * exchange, test the raw frame of preamble, little-endian length and payload.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalvivik.jnbcore.dotnet.DotNetDataOutputStream;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DotNetStandIn;

/** .NET calls Java over tcp: the job through the running server, then the frame and the dispatcher's errors. */
class TcpDispatchTest {
	/**
	 * A one-element array so tcpClient can hand back the server it starts; stop reads it from
	 * there.
	 */
	static Server[] server = new Server[1];
	static DotNetStandIn client;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		client = TestSupport.tcpClient(server);
		// tcpClient wrote the configuration, so the port it chose is read from it.
		port = Integer.parseInt(ConfigurationManager.getInstance().getProperty("javaSide.port"));
	}

	@AfterAll
	static void stop() {
		server[0].stop();
	}

	@Test
	void dotNetCallsJava() {
		client.request("list = construct className:\"java.util.ArrayList\"");
		for (String s : new String[] {"a", "b"})
			assertEquals(true, client.request("booleanVirtualCall objID:#list methodName:\"add\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"" + s + "\"]"));
		assertEquals(2, client.request("intVirtualCall objID:#list methodName:\"size\""));
		assertEquals(7, client.request("intStaticCall className:\"java.lang.Math\" methodName:\"max\" signature:String[\"I\",\"I\"] args:Object[3,7]"));
		assertEquals(Integer.MAX_VALUE, client.request("getIntStaticField className:\"java.lang.Integer\" fieldName:\"MAX_VALUE\""));
		client.request("p = construct className:\"java.awt.Point\" signature:String[\"I\",\"I\"] args:Object[4,5]");
		client.request("setIntInstanceField objID:#p fieldName:\"x\" signature:\"I\" val:9");
		assertEquals(9, client.request("getIntInstanceField objID:#p fieldName:\"x\""));
		assertArrayEquals(new int[] {1, 2}, (int[])client.request("objectStaticCall className:\"java.util.Arrays\" methodName:\"copyOf\" signature:String[\"[I\",\"I\"] args:Object[int[1,2],2]"));
		assertArrayEquals(new String[] {"x", "y"}, (String[])client.request("objectStaticCall className:\"java.util.Arrays\" methodName:\"copyOf\" signature:String[\"[Ljava.lang.String;\",\"I\"] args:Object[String[\"x\",\"y\"],2]"));
		client.request("arr = objectVirtualCall objID:#list methodName:\"toArray\"");
		// #list passes an object's id, while @arr passes back the value stored under arr.
		assertEquals("[a, b]", client.request("objectStaticCall className:\"java.util.Arrays\" methodName:\"toString\" signature:String[\"[Ljava.lang.Object;\"] args:Object[@arr]"));
		// an enum constant with a body of its own (IsoFields$Field$1) goes as an enum value and comes back as the constant
		assertSame(IsoFields.DAY_OF_QUARTER, client.request("q = getObjectStaticField className:\"java.time.temporal.IsoFields\" fieldName:\"DAY_OF_QUARTER\""));
		client.request("d = objectStaticCall className:\"java.time.LocalDate\" methodName:\"of\" signature:String[\"I\",\"I\",\"I\"] args:Object[2024,5,1]");
		// DAY_OF_QUARTER of 1 May 2024: April has 30 days, so 30 + 1 = 31.
		assertEquals(31, client.request("intVirtualCall objID:#d methodName:\"get\" signature:String[\"Ljava.time.temporal.TemporalField;\"] args:Object[@q]"));
		assertEquals(null, client.request("release objID:#list"));
		// An unknown method name on a live object comes back as NoSuchMethodException.
		assertEquals("java.lang.NoSuchMethodException", ((JNBException)client.request("objectVirtualCall objID:#p methodName:\"nothere\"")).getClassName());
		assertEquals(null, client.request("ping"));
	}

	@Test
	void anObjectReleasedTwiceIsFoundUntilItsLastReleaseHasAged() throws Exception {
		// the releaser ticks every 400 ms for this test, in place of every 30 s
		Field field = ObjectRegistry.class.getDeclaredField("releaser");
		field.setAccessible(true);
		// The releaser field's class has a constructor taking the tick in milliseconds; the
		// running releaser is interrupted and a 400 ms copy built to replace it.
		Constructor releaser = field.getType().getDeclaredConstructor(long.class);
		releaser.setAccessible(true);
		((Thread)field.get(null)).interrupt();
		Thread fast = (Thread)releaser.newInstance(400L);
		client.request("list = construct className:\"java.util.ArrayList\"");
		// Started after construct, so its ticks are timed from about the first release.
		fast.start();
		try {
			client.request("release objID:#list");
			Thread.sleep(600);
			client.request("release objID:#list");
			// The check comes about 1000 ms after start, 400 ms after the second release.
			Thread.sleep(400);
			// the first release has been drained, the second is still queued
			assertEquals(0, client.request("intVirtualCall objID:#list methodName:\"size\""));
		} finally {
			fast.interrupt();
			((Thread)releaser.newInstance(ObjectRegistry.releaseDelayMillis)).start();
		}
	}

	@Test
	void dispatcherErrorsComeBackAsExceptionReplies() {
		client.request("p = construct className:\"java.awt.Point\"");
		// Each case pairs a request with the exception class its reply must name; the first three
		// fail in the dispatcher itself and come back as BridgeFault, the others carry the thrown
		// Java or conversion exception's class.
		String[][] cases = {
			{"intVirtualCall objID:5L methodName:\"hashCode\"", "com.jalvivik.jnbcore.BridgeFault"},
			{"noSuchOperation", "com.jalvivik.jnbcore.BridgeFault"},
			{"getIntInstanceProperty objID:#p propertyName:\"x\"", "com.jalvivik.jnbcore.BridgeFault"},
			{"intStaticCall className:\"java.lang.Integer\" methodName:\"parseInt\" signature:String[\"Ljava.lang.String;\"] args:Object[\"x\"]", "java.lang.NumberFormatException"},
			{"intStaticCall className:\"java.lang.Math\" methodName:\"abs\" signature:String[\"I\"] args:Object[]", "com.jalvivik.jnbcore.ConversionException"},
			{"construct className:\"no.Such\"", "java.lang.ClassNotFoundException"}};
		for (String[] c : cases)
			assertEquals(c[1], ((JNBException)client.request(c[0])).getClassName(), c[0]);
	}

	/** Sends one framed request with the given preamble byte and returns the reply's preamble byte and payload. */
	static Object[] exchange(byte[] preamble, Map request) throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		new BinaryFormatter().serialize(payload, request);
		try (Socket s = new Socket("localhost", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.write(preamble);
			// DotNetDataOutputStream writes the length little-endian, which is why the reply's
			// length is read through Integer.reverseBytes.
			new DotNetDataOutputStream(out).writeInt(payload.size());
			payload.writeTo(out);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The reply starts with a five-byte preamble whose last byte says whether the body is
			// compressed.
			byte[] head = new byte[5];
			in.readFully(head);
			int length = Integer.reverseBytes(in.readInt());
			if (head[4] == '1')
				in.readInt();
			byte[] body = new byte[length];
			in.readFully(body);
			if (head[4] == '1')
				body = new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(true)).readAllBytes();
			return new Object[] {head[4], new BinaryFormatter().deserialize(new ByteArrayInputStream(body))};
		}
	}

	@Test
	void framesAreCheckedAndRepliesCompressedOnRequest() throws Exception {
		Map ping = new HashMap();
		// A ping request is a map with the method id, a target object id and the thread flag.
		ping.put("targetMethodID", IdUtil.toMethodId("ping"));
		ping.put("targetObjectID", Integer.valueOf(1));
		ping.put("isThreadTrue", Boolean.FALSE);
		// JNB42 gets a compressed reply marked '1', whose body still deserializes to the ping's
		// null.
		Object[] reply = exchange("JNB42".getBytes(), ping);
		assertEquals((byte)'1', reply[0]);
		assertEquals(null, reply[1]);
		// JNB40 gets an uncompressed reply marked '0'.
		reply = exchange("JNB40".getBytes(), ping);
		assertEquals((byte)'0', reply[0]);
		// A wrong first byte is rejected with the preamble message, and the error still comes back
		// as a framed JNBException reply.
		reply = exchange("XNB40".getBytes(), ping);
		assertEquals(MessageBundle.getMessage("DOTNETDATAINPUTSTREAM_READPREAMBLE_1"), ((JNBException)reply[1]).getMessage());
	}
}
