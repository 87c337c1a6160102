/*
 * Checks that requests flagged isThreadTrue:true with a threadID run on one Java thread kept for
 * that ID, once against a tcp server and once against an http server. Before each parameter's
 * tests, startServer gets a configured server and a client that has already answered a ping from
 * TestSupport.client, and stores both in static fields that every test of that invocation shares;
 * stopServer stops the server afterwards. Tests build request lines as text, and they run on a
 * kept thread only when ONE or TWO is appended. The Probe classes record the name of the thread
 * that constructed or initialized them, so a plain field read shows where earlier work ran.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivik.jnbcore.server.Server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.AfterParameterizedClassInvocation;
import org.junit.jupiter.params.BeforeParameterizedClassInvocation;
import org.junit.jupiter.params.Parameter;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.ValueSource;

import standin.DotNetStandIn;

/** Over tcp and over http, the server type being the class's parameter. */
@ParameterizedClass
@ValueSource(strings = {"tcp", "http"})
class ThreadTrueTest {
	// ONE and TWO name different thread IDs, so requests ending in ONE share one Java thread and
	// requests ending in TWO share another.
	static final String ONE = " isThreadTrue:true threadID:byte[1,2]";
	static final String TWO = " isThreadTrue:true threadID:byte[3]";
	// Adding a nested class's simple name gives its binary name, e.g. HERE + "Probe" gives
	// "com.jalvivik.jnbcore.ThreadTrueTest$Probe".
	static final String HERE = "com.jalvivik.jnbcore.ThreadTrueTest$";
	// Static because the static startServer sets it; the next parameter invocation replaces it.
	static Server server;
	static DotNetStandIn client;
	/** The server's type, which startServer is given. */
	@Parameter
	String type;

	// madeOn is set while the constructor runs, so it keeps the constructing thread's name. The
	// other nine fields, one for each primitive type plus Object, are targets for the field-kind
	// test.
	public static class Probe {
		public String madeOn = Thread.currentThread().getName();
		public boolean z; public byte b; public char c; public short s; public int i;
		public long j; public float f; public double d; public Object o;
	}

	/** Each is initialized on the thread of the first field access that reaches it. */
	public static class ReadProbe {
		public static String madeOn = Thread.currentThread().getName();
	}

	public static class WriteProbe {
		public static String madeOn = Thread.currentThread().getName();
		/**
		 * In callsOfOneThreadIdRunOnOneJavaThread, setting value is the first access to
		 * WriteProbe, so madeOn records the setting thread.
		 */
		public static int value;
	}

	// JUnit calls this once per parameter value, before that invocation's tests, and passes the
	// same string that goes into type.
	@BeforeParameterizedClassInvocation
	static void startServer(String type) throws Exception {
		// A one-element array lets TestSupport.client return the server it started along with the
		// client.
		Server[] started = new Server[1];
		client = TestSupport.client(type, started, "javaSide.timeout=5000");
		server = started[0];
	}

	@AfterParameterizedClassInvocation
	static void stopServer() {
		server.stop();
	}

	// Sends two requests with the same flags. The first stores the current Thread under the name
	// t, and the second calls getName on #t. Because both carry the flags, they run on the same
	// thread, and the reply is that thread's name.
	static Object threadName(String flags) {
		client.request("t = objectStaticCall className:\"java.lang.Thread\" methodName:\"currentThread\"" + flags);
		return client.request("objectVirtualCall objID:#t methodName:\"getName\"" + flags);
	}

	@Test
	void callsOfOneThreadIdRunOnOneJavaThread() {
		Object one = threadName(ONE);
		assertTrue(((String)one).startsWith("JNB_ThreadTrue"), (String)one);
		assertEquals(one, threadName(ONE));
		assertNotEquals(one, threadName(TWO));
		// Without the flags, the call runs on a server worker thread instead of a kept one.
		assertTrue(((String)threadName("")).startsWith("worker #"));

		// The constructor runs on thread one, so a later read of madeOn without flags still
		// returns thread one's name.
		client.request("p = construct className:\"" + HERE + "Probe\"" + ONE);
		assertEquals(one, client.request("getObjectInstanceField objID:#p fieldName:\"madeOn\""));
		// This read, sent with ONE, is the first access to ReadProbe, so the class is initialized
		// on thread one.
		assertEquals(one, client.request("getObjectStaticField className:\"" + HERE + "ReadProbe\" fieldName:\"madeOn\"" + ONE));
		client.request("setIntStaticField className:\"" + HERE + "WriteProbe\" fieldName:\"value\" signature:\"I\" val:5" + ONE);
		// This read carries no flags, yet it gives thread one because the set above already
		// initialized WriteProbe there.
		assertEquals(one, client.request("getObjectStaticField className:\"" + HERE + "WriteProbe\" fieldName:\"madeOn\""));
		assertEquals(5, client.request("getIntStaticField className:\"" + HERE + "WriteProbe\" fieldName:\"value\"" + ONE));
	}

	@Test
	void eachFieldTypeIsWrittenAndReadThroughItsOwnKind() {
		// Each row holds the kind used in the set/get request names, the Probe field, its
		// signature, the literal as written in the request, and the Java value expected back. For
		// example, "Byte" with "5B" sends setByteInstanceField val:5B, and getByteInstanceField
		// must then return (byte)5.
		Object[][] cases = {{"Boolean", "z", "Z", "true", true}, {"Byte", "b", "B", "5B", (byte)5},
			{"Char", "c", "C", "'x'", 'x'}, {"Short", "s", "S", "7S", (short)7}, {"Int", "i", "I", "8", 8},
			{"Long", "j", "J", "9L", 9L}, {"Float", "f", "F", "1.5F", 1.5F}, {"Double", "d", "D", "2.5", 2.5},
			{"Object", "o", "Ljava.lang.String;", "\"text\"", "text"}};
		client.request("q = construct className:\"" + HERE + "Probe\"" + TWO);
		for (Object[] c : cases) {
			String field = "InstanceField objID:#q fieldName:\"" + c[1] + "\"";
			client.request("set" + c[0] + field + " signature:\"" + c[2] + "\" val:" + c[3] + TWO);
			assertEquals(c[4], client.request("get" + c[0] + field + TWO));
		}
	}

	@Test
	void failuresOnTheKeptThreadComeBackAsExceptionReplies() {
		// Records thread one's name so the last line can show the same thread outlived the
		// failures.
		Object one = threadName(ONE);
		// Integer.parseInt("x") throws NumberFormatException.
		assertFailure("java.lang.NumberFormatException", "intStaticCall className:\"java.lang.Integer\" methodName:\"parseInt\""
			+ " signature:String[\"Ljava.lang.String;\"] args:Object[\"x\"]" + ONE);
		// InputStream is abstract, so it cannot be instantiated.
		assertFailure("java.lang.InstantiationException", "construct className:\"java.io.InputStream\"" + ONE);
		// Integer.MAX_VALUE is final, so writing it through reflection is refused.
		assertFailure("java.lang.IllegalAccessException", "setIntStaticField className:\"java.lang.Integer\""
			+ " fieldName:\"MAX_VALUE\" signature:\"I\" val:1" + ONE);
		client.request("p = construct className:\"" + HERE + "Probe\"" + ONE);
		assertFailure("java.lang.IllegalArgumentException", "setObjectInstanceField objID:#p fieldName:\"madeOn\""
			+ " signature:\"Ljava.lang.Object;\" val:@p" + ONE);
		// After four failures, thread one still answers with the same name.
		assertEquals(one, threadName(ONE));
	}

	// A failure comes back as a JNBException reply object rather than as a thrown exception. Its
	// class name is that of the Java exception.
	static void assertFailure(String className, String line) {
		Object reply = client.request(line);
		assertTrue(reply instanceof JNBException, String.valueOf(reply));
		assertEquals(className, ((JNBException)reply).getClassName());
	}
}
