/*
 * Checks that JavaSide.main serves the configured protocol until a client sends shutdown, and how
 * the servers read their configuration. Each test writes a configuration through TestSupport on a
 * free port. main runs on its own thread, so the test can send requests to it and then join it.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.server.ServerFactory;
import com.jalvivik.jnbcore.server.ServerFactoryException;
import com.jalvivik.jnbcore.server.binary.BinaryServer;
import com.jalvivik.jnbcore.server.http.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import standin.DotNetStandIn;

/** The start: it serves the configured protocol until a client shuts it down; the configuration's rules. */
class StartTest {
	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void theStartServesUntilShutdown(String type) throws Exception {
		int port = TestSupport.freePort();
		// With java.lang.Runtime as the singleton and getRuntime as its factory, the object with
		// id 1L is the Runtime, so availableProcessors can be compared with the local call.
		String props = TestSupport.configure("javaSide.serverType=" + type, "javaSide.port=" + port,
			"javaSide.singleton=java.lang.Runtime", "javaSide.singletonFactoryMethod=getRuntime");
		Thread start = new Thread(() -> JavaSide.main(new String[] {props}));
		start.start();
		DotNetStandIn client = new DotNetStandIn("localhost", port, new PrintStream(new ByteArrayOutputStream()), type.equals("http"));
		TestSupport.awaitListening(port);
		assertEquals(Runtime.getRuntime().availableProcessors(), client.request("intVirtualCall objID:1L methodName:\"availableProcessors\""));
		client.request("shutdown");
		// The timed join makes a server that ignores shutdown fail the assertion instead of
		// hanging the test.
		start.join(10000);
		assertFalse(start.isAlive());
	}

	@Test
	void prefixedKeysWinUnprefixedOnesServeAndBadNumbersAreNamed() throws Exception {
		int port = TestSupport.freePort();
		// The unprefixed port is accepted, but javaSide.timeout=x is no number, and each server
		// constructor reports that with its own message.
		TestSupport.configure("port=" + port, "javaSide.timeout=x");
		assertEquals(MessageBundle.getMessage("BINARYSERVER_CONSTRUCTOR_1"),
			assertThrows(ServerException.class, () -> new BinaryServer(ConfigurationManager.getInstance())).getMessage());
		assertEquals(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_1"),
			assertThrows(ServerException.class, () -> new HttpServer(ConfigurationManager.getInstance())).getMessage());
		// javaSide.workers=1 wins over the unparsable workers=x, so this server starts and
		// listens.
		TestSupport.configure("port=" + port, "javaSide.workers=1", "workers=x");
		BinaryServer server = new BinaryServer(ConfigurationManager.getInstance());
		Thread thread = TestSupport.start(server);
		TestSupport.awaitListening(port);
		server.stop();
		thread.join(10000);
		assertFalse(thread.isAlive());
		ServerFactoryException unknown = assertThrows(ServerFactoryException.class,
			() -> ServerFactory.createServer("ftp", ConfigurationManager.getInstance(), false));
		// An unknown server type is reported as the factory's message followed by the type name.
		assertEquals(MessageBundle.getMessage("SERVERFACTORY_CREATESERVER_4") + " ftp", unknown.getMessage());
		assertThrows(ConfigurationException.class, () -> ConfigurationManager.configure("/no/such/file.properties"));
	}
}
