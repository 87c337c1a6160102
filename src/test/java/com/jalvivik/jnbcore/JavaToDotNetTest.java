/*
 * Runs Java-to-.NET calls through DotNetSideProxy against two local DotNetServer instances, one
 * for tcp and one for http, started on free ports before any test and closed after all of them.
 * Each test first registers a proxy through use, so generated classes such as JNBWrapper send
 * their calls to the server that proxy points at. The configuration written in start names only
 * the tcp server, as the default. The tests cover the wrapper's lifecycle, typed replies that
 * arrive as text, by-value structs, array conversion and how failures reach Java as exceptions.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.clientTransports.TransportException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.DotNetServer;
import standin.net.CalmeVik_JNBWrapper;

/** Java calls .NET through proxies, over tcp and http, against the stand-in .NET side. */
class JavaToDotNetTest {
	/**
	 * Shared by every test; port 0 lets each server take a free port, which use and configure read
	 * back with getPort.
	 */
	static DotNetServer tcp, http;

	@BeforeAll
	static void start() throws Exception {
		tcp = new DotNetServer(0, false);
		http = new DotNetServer(0, true);
		// Each server runs on its own thread, so start returns while both keep serving.
		new Thread(tcp).start();
		new Thread(http).start();
		// The configured default points at the tcp server, so code that asks for the default proxy
		// reaches a live server even before a test registers its own.
		TestSupport.configure("dotNetSide.serverType=tcp", "dotNetSide.host=localhost", "dotNetSide.port=" + tcp.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		tcp.close();
		http.close();
	}

	/**
	 * Builds a proxy aimed at the server for the given protocol and registers it, so later wrapper
	 * calls go through it; any protocol other than tcp gets the http server's port.
	 */
	static IDotNetSideProxy use(String protocol) {
		IDotNetSideProxy proxy = new DotNetSideProxy(protocol, "localhost", (protocol.equals("tcp") ? tcp : http).getPort(), "/JNBDotNetDispatcher");
		DotNetSide.registerProxy(proxy);
		return proxy;
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void javaCallsDotNetThroughProxies(String protocol) {
		use(protocol);
		JNBWrapper wrapper = new JNBWrapper("System.Object");
		// After doForm(1234) the handle appears in CalmeVik_JNBWrapper.handles, and after undoForm
		// it is gone, so both calls are seen to reach the server side.
		wrapper.doForm(1234);
		assertTrue(CalmeVik_JNBWrapper.handles.contains(Long.valueOf(1234)));
		wrapper.undoForm();
		assertFalse(CalmeVik_JNBWrapper.handles.contains(Long.valueOf(1234)));
		JNBWrapper other = new JNBWrapper("System.Object");
		// A wrapper equals itself, but a second wrapper of the same .NET type does not equal it.
		assertTrue(wrapper.equals(wrapper));
		assertFalse(wrapper.equals(other));
		other.dotNetDispose();
		// The lambda covers both construction and the call, so the test passes whichever of them
		// raises the error; the message is the one the .NET side sent.
		DotNetClassNotFoundException e = assertThrows(DotNetClassNotFoundException.class, () -> new JNBWrapper("No.Such").doForm(1));
		assertEquals("Could not load type No.Such", e.getMessage());
	}

	@Test
	void aWrapperDisposedOnAnotherThreadLeavesItsTable() throws Exception {
		use("tcp");
		JNBWrapper wrapper = new JNBWrapper("System.Object");
		// as the finalizer thread disposes it: another thread, with another context class loader
		Thread finalizer = new Thread(wrapper::dotNetDispose);
		// An anonymous ClassLoader makes the disposing thread's context loader differ from the one
		// the wrapper was created under, yet the entry must still be removed from the table it was
		// put in.
		finalizer.setContextClassLoader(new ClassLoader() {});
		finalizer.start();
		// Joining before the check keeps the assertion from racing the disposal.
		finalizer.join();
		assertNull(DotNetObjectBase.objMap_get(wrapper.wrappedObjID));
	}

	@Test
	void typedRepliesGivenAsText() throws Throwable {
		IDotNetSideProxy proxy = use("tcp");
		String[] sig = {"System.Object"};
		assertEquals(42, proxy.intStaticCall("System.Convert", "ToString", sig, new Object[] {42}));
		assertEquals('A', proxy.charStaticCall("System.Convert", "ToString", sig, new Object[] {65}));
		assertEquals('x', proxy.charStaticCall("System.Convert", "ToString", sig, new Object[] {"x"}));
		assertTrue(proxy.booleanStaticCall("System.Convert", "ToString", sig, new Object[] {"True"}));
		assertEquals(2.5, proxy.doubleStaticCall("System.Convert", "ToString", sig, new Object[] {2.5}));
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void byValueStructsGoWithTheirFields(String protocol) throws Exception {
		use(protocol);
		Class point = TypeLoader.loadClass("Sample.Point");
		// Loading the class records Sample.Point under kindPubFields, which makes its instances
		// carry their fields to and from the .NET side.
		assertEquals(ByValueMarkers.kindPubFields, DotNetClassRegistry.getByValueCode("Sample.Point"));
		Object p = point.getMethod("Make", int.class, int.class).invoke(null, 3, 4);
		assertEquals(4, point.getMethod("Get_Y").invoke(p));
		point.getMethod("Set_Y", int.class).invoke(p, 5);
		// Make builds (3,4), Get_Y reads 4, Set_Y makes it (3,5), and LengthSquared returns 3*3 +
		// 5*5 = 34, which shows the changed field went back with the struct.
		assertEquals(34, point.getMethod("LengthSquared", point).invoke(null, p));
	}

	@Test
	void arraysAreConverted() {
		// Bytes widen unsigned, so -1 becomes 255; ints become the chars with those codes, so 65
		// gives 'A'; an Object[] for System.Object[] keeps its elements.
		assertArrayEquals(new short[] {255, 1}, (short[])DotNetObjectBase.convertObjToJava(new byte[] {-1, 1}, short[].class));
		assertArrayEquals(new char[] {'A'}, (char[])DotNetObjectBase.convertObjToJava(new int[] {65}, char[].class));
		assertArrayEquals(new Object[] {"a", 5}, (Object[])DotNetObjectBase.convertArgFromJava("System.Object[]", new Object[] {"a", 5}));
	}

	@Test
	void failuresReachJavaAsExceptions() throws Exception {
		// A proxy aimed at a port with nothing listening makes the first construction fail with
		// the DOTNETSIDEPROXY_CALL_2 message.
		DotNetSide.registerProxy(new DotNetSideProxy("tcp", "localhost", TestSupport.freePort(), "/JNBDotNetDispatcher"));
		DotNetSideException down = assertThrows(DotNetSideException.class, () -> new JNBWrapper("System.Object"));
		assertEquals(MessageBundle.getMessage("DOTNETSIDEPROXY_CALL_2"), down.getMessage());
		// a transport whose open failed opens once the .NET side is there
		TcpClientTransport transport = new TcpClientTransport();
		assertThrows(TransportException.class, () -> transport.open("localhost", TestSupport.freePort()));
		transport.open("localhost", tcp.getPort());
		transport.close();
		// An unknown protocol name is refused when the proxy is constructed.
		assertThrows(DotNetSideException.class, () -> new DotNetSideProxy("ftp", "localhost", 1, "/JNBDotNetDispatcher"));
		DotNetSideException unknown = assertThrows(DotNetSideException.class,
			() -> ExceptionFactory.throwException(new JNBException("gone", "", 99, "No.Such.Exception"), null));
		assertEquals("gone", unknown.getMessage());
	}
}
