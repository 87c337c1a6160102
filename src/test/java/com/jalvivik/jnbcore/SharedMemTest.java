/*
 * Exercises the shared-memory transport in both directions through the native library at LIBRARY.
 * The Java-to-.NET tests point the default proxy at it and put the earlier proxy back in finally.
 * The .NET-to-Java tests drive Java through a DotNetStandIn client that loads the same library and
 * sends text requests; their finally blocks reset the static fields of SharedMemRequestHandler,
 * which later tests would otherwise see. The last test loads the transport in a class loader of
 * its own to watch its static initializer fail.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import standin.DotNetStandIn;
import standin.net.CalmeVik_JNBWrapper;

/** Shared memory, both ways, through the stand-in native library JNBJavaEntry. */
class SharedMemTest {
	/** Built by the pom into the build directory, beside the test classes. */
	static final String LIBRARY = new File(new File(SharedMemTest.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(), "libJNBJavaEntry.so").getPath();

	@Test
	void javaCallsDotNet() throws Exception {
		// Saved so the finally block can register it again.
		IDotNetSideProxy before = DotNetSide.getCurrentProxy();
		// sharedmem as the server type makes the default proxy go through the library named by
		// javaEntry.
		TestSupport.configure("dotNetSide.serverType=sharedmem", "dotNetSide.port=0", "dotNetSide.javaEntry=" + LIBRARY);
		DotNetSide.registerProxy(DotNetSide.getProxy("default"));
		try {
			JNBWrapper wrapper = new JNBWrapper("System.Object");
			wrapper.doForm(1234);
			assertTrue(CalmeVik_JNBWrapper.handles.contains(1234L));
			wrapper.undoForm();
			assertFalse(CalmeVik_JNBWrapper.handles.contains(1234L));
		} finally {
			DotNetSide.registerProxy(before);
		}
	}

	@Test
	void dotNetCallsJava() {
		DotNetStandIn client = new DotNetStandIn(LIBRARY, System.out);
		try {
			// The construct result is stored under list, and later requests refer to it as #list.
			client.request("list = construct className:\"java.util.ArrayList\"");
			assertEquals(true, client.request("booleanVirtualCall objID:#list methodName:\"add\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"a\"]"));
			assertEquals(1, client.request("intVirtualCall objID:#list methodName:\"size\""));
			// A failing request comes back as a JNBException reply that names the Java exception
			// class.
			assertEquals("java.lang.ClassNotFoundException", ((JNBException)client.request("construct className:\"no.Such\"")).getClassName());
			assertEquals(null, client.request("ping"));
			assertEquals(null, client.request("shutdown"));
			// The object is still served after shutdown, with size 1.
			assertEquals(1, client.request("intVirtualCall objID:#list methodName:\"size\""));
		} finally {
			SharedMemRequestHandler.dotNetIsMaster = false;
			SharedMemRequestHandler.javaEntry = null;
		}
	}

	/** .NET hosts the JVM: Java's calls to .NET go through shared memory with no dotNetSide.serverType. */
	@Test
	void dotNetHostsTheJvmWithOnlyTheJavaEntry() throws Exception {
		IDotNetSideProxy before = DotNetSide.getCurrentProxy();
		DotNetStandIn client = new DotNetStandIn(LIBRARY, System.out);
		try {
			// Only javaEntry is configured, and the default proxy still goes over shared memory.
			TestSupport.configure("dotNetSide.javaEntry=" + LIBRARY);
			DotNetSide.registerProxy(DotNetSide.getProxy("default"));
			// The wrapper is built by a request in the .NET-to-Java direction; its doForm then
			// calls .NET in turn, and the handle lands in CalmeVik_JNBWrapper.handles.
			client.request("w = construct className:\"CalmeVik.JNBWrapper\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"System.Object\"]");
			client.request("voidVirtualCall objID:#w methodName:\"doForm\" signature:String[\"J\"] args:Object[4321L]");
			assertTrue(CalmeVik_JNBWrapper.handles.contains(4321L));
		} finally {
			DotNetSide.registerProxy(before);
			SharedMemRequestHandler.dotNetIsMaster = false;
			SharedMemRequestHandler.javaEntry = null;
		}
	}

	/** The transport's class initializes once per loader, so this runs it in a loader of its own. */
	@Test
	void missingLibraryPathIsReportedWithTheTransportsMessage() throws Exception {
		URL classes = SharedMemClientTransport.class.getProtectionDomain().getCodeSource().getLocation();
		// A URLClassLoader over the compiled classes, parented by the platform loader, gives fresh
		// copies of ConfigurationManager and the transport, whose static initializer has not yet
		// run.
		ClassLoader fresh = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
		// configure is called on the fresh copy, so that copy of the transport sees sharedmem with
		// no javaEntry.
		fresh.loadClass(ConfigurationManager.class.getName()).getMethod("configure", String.class)
			.invoke(null, TestSupport.configure("dotNetSide.serverType=sharedmem"));
		// Initialization fails with ExceptionInInitializerError; its cause is compared by class
		// name because it belongs to the other loader.
		Throwable e = assertThrows(ExceptionInInitializerError.class, () -> Class.forName(SharedMemClientTransport.class.getName(), true, fresh)).getCause();
		assertEquals(DotNetSideException.class.getName(), e.getClass().getName());
		assertEquals(MessageBundle.getMessage("SHAREDMEMCLIENTTRANSPORT_STATIC_1"), e.getMessage());
	}
}
