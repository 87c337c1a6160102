package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.Transport;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.DotNetStandIn;
import standin.net.CalmeVik_JNBWrapper;

/** Shared memory, both ways, through the stand-in native library JNBJavaEntry. */
class SharedMemTest {
	/** Built by the pom into the build directory, beside the test classes. */
	static final String LIBRARY = new File(new File(SharedMemTest.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(), "libJNBJavaEntry.so").getPath();

	@Test
	void javaCallsDotNet() throws Exception {
		TestSupport.configure("dotNetSide.serverType=sharedmem", "dotNetSide.javaEntry=" + LIBRARY);
		Transport transport = new SharedMemClientTransport();
		Long id = ((JNBDotNetObjID)call(transport, "construct", "className", "CalmeVik.JNBWrapper", "signature", new String[] {"System.Object"}, "args", new Object[] {"System.Object"})).getObjID();
		call(transport, "voidVirtualCall", "objID", id, "methodName", "doForm", "signature", new String[] {"System.Int64"}, "args", new Object[] {1234L});
		assertTrue(CalmeVik_JNBWrapper.handles.contains(1234L));
		call(transport, "voidVirtualCall", "objID", id, "methodName", "undoForm", "signature", new String[0], "args", new Object[0]);
		assertFalse(CalmeVik_JNBWrapper.handles.contains(1234L));
	}

	/** Sends one request, keyed as DotNetSideProxy keys it, and returns the decoded reply. */
	static Object call(Transport transport, String op, Object... keysAndValues) {
		Map request = new HashMap();
		request.put("targetMethodName", op);
		request.put("targetMethodID", IdUtil.toMethodId(op));
		request.put("targetObjectID", IdUtil.toObjectId("/JNBDotNetDispatcher"));
		request.put("isThreadTrue", Boolean.FALSE);
		for (int i = 0; i < keysAndValues.length; i += 2)
			request.put(keysAndValues[i], keysAndValues[i + 1]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new BinaryFormatter().serialize(bytes, request);
		transport.sendRequest(bytes, op);
		return new BinaryFormatter().deserialize(transport.getResponse());
	}

	@Test
	void dotNetCallsJava() {
		DotNetStandIn client = new DotNetStandIn(LIBRARY, System.out);
		try {
			client.request("list = construct className:\"java.util.ArrayList\"");
			assertEquals(true, client.request("booleanVirtualCall objID:#list methodName:\"add\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"a\"]"));
			assertEquals(1, client.request("intVirtualCall objID:#list methodName:\"size\""));
			assertEquals("java.lang.ClassNotFoundException", ((JNBException)client.request("construct className:\"no.Such\"")).getClassName());
			assertEquals(null, client.request("ping"));
			assertEquals(null, client.request("shutdown"));
			assertEquals(1, client.request("intVirtualCall objID:#list methodName:\"size\""));
		} finally {
			SharedMemRequestHandler.dotNetIsMaster = false;
			SharedMemRequestHandler.javaEntry = null;
		}
	}

	/** The transport's class initializes once per loader, so this runs it in a loader of its own. */
	@Test
	void missingLibraryPathIsReportedWithTheTransportsMessage() throws Exception {
		URL classes = SharedMemClientTransport.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader fresh = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
		fresh.loadClass(ConfigurationManager.class.getName()).getMethod("configure", String.class)
			.invoke(null, TestSupport.configure("dotNetSide.serverType=sharedmem"));
		Throwable e = assertThrows(ExceptionInInitializerError.class, () -> Class.forName(SharedMemClientTransport.class.getName(), true, fresh)).getCause();
		assertEquals(DotNetSideException.class.getName(), e.getClass().getName());
		assertEquals(MessageBundle.getMessage("SHAREDMEMCLIENTTRANSPORT_STATIC_1"), e.getMessage());
	}
}
